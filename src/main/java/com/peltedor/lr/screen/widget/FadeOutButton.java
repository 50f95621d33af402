package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.g.a.a.k;
import com.badlogic.gdx.g.a.b.a_2;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.utils.Globals;

/**
 * Press shrinks the button to 93% and release springs it back over 0.7 s. fadeOnClick passes false
 * to b_ once that ends.
 */
public class FadeOutButton extends ClickListener {

	protected final a_2 button;
    protected boolean fading = false;
    private boolean fadeOnClick = false;

    private final k fadeListener = new k() {
		@Override
        public void e() {
            if (fadeOnClick)
                button.b_(false);
        }
    };
	
	public FadeOutButton(a_2 button) {
		this.button = button;
	}

    public FadeOutButton(a_2 button, boolean fadeOnClick) {
        this.button = button;
        this.fadeOnClick = fadeOnClick;
    }

	@Override		
	public void a() {
        super.a();
        // fading is cleared after queuing, so a repeated call does not stack the release
        // animation.
        if  (fading) {
            // Keeping the scale's sign preserves mirroring. A button with zero scale stays at
            // zero.
            float signx = Math.signum(button.z());
            float signy = Math.signum(button.A());
            button.b_(true);
            button.c(1);
            fadeListener.b();
            float duration = 0.7f;
            Interpolation in = Globals.defaultInterp;
            button.a(Actions.a(Actions.b(1f*signx,1f*signy,duration, in), fadeListener));
            fading = false;
        }
	}

	@Override		
	public boolean a(InputEvent event, float x, float y, int pointer, int button) {

        // Presses are refused until loading completes. Returning false means no matching release
        // arrives.
        boolean loaded = MainGame.instance.isLoadComplete();

        if (this.button.i() && loaded) {
            super.a(event, x, y, pointer, button);
            this.button.c();
            this.button.b_(true);
            this.button.c(1);
            float signx = Math.signum(this.button.z());
            float signy = Math.signum(this.button.A());
            this.button.a(Actions.b(0.93f*signx,0.93f*signy,0.10f));
            fading = true;

            return true;
        } else {
            return false;
        }
	}

	@Override		
	public void b(InputEvent event, float x, float y, int pointer, int button) {
        super.b(event, x, y, pointer, button);  // call base class touch up
		a(); // this will do fade out
	}
}
