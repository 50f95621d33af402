package com.peltedor.lr.screen.widget;

import com.badlogic.gdx.scenes.scene2d.actions.RunnableAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.peltedor.lr.MainGame;
import com.peltedor.lr.utils.Globals;

/**
 * Press shrinks the button to 93% and release springs it back over 0.7 s. resetTransform passes false
 * to setTransform once that ends.
 */
public class FadeOutButton extends ClickListener {

	protected final Button button;
    protected boolean held = false;
    private boolean resetTransform = false;

    private final RunnableAction releaseDone = new RunnableAction() {
		@Override
        public void run() {
            if (resetTransform)
                button.setTransform(false);
        }
    };
	
	public FadeOutButton(Button button) {
		this.button = button;
	}

    public FadeOutButton(Button button, boolean resetTransform) {
        this.button = button;
        this.resetTransform = resetTransform;
    }

	@Override		
	public void invalidateTapSquare() {
        super.invalidateTapSquare();
        // held is cleared after queuing, so a repeated call does not stack the release
        // animation.
        if  (held) {
            // Keeping the scale's sign preserves mirroring. A button with zero scale stays at
            // zero.
            float signx = Math.signum(button.getScaleX());
            float signy = Math.signum(button.getScaleY());
            button.setTransform(true);
            button.setOrigin(Align.center);
            releaseDone.restart();
            float duration = 0.7f;
            Interpolation in = Globals.defaultInterp;
            button.addAction(Actions.sequence(Actions.scaleTo(1f*signx,1f*signy,duration, in), releaseDone));
            held = false;
        }
	}

	@Override		
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

        // Presses are refused while a dialog shows or the game lacks focus. Returning false means
        // no matching release arrives.
        boolean inputAccepted = MainGame.instance.acceptsInput();

        if (this.button.isTouchable() && inputAccepted) {
            super.touchDown(event, x, y, pointer, button);
            this.button.clearActions();
            this.button.setTransform(true);
            this.button.setOrigin(Align.center);
            float signx = Math.signum(this.button.getScaleX());
            float signy = Math.signum(this.button.getScaleY());
            this.button.addAction(Actions.scaleTo(0.93f*signx,0.93f*signy,0.10f));
            held = true;

            return true;
        } else {
            return false;
        }
	}

	@Override		
	public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
        super.touchUp(event, x, y, pointer, button);  // call base class touch up
		invalidateTapSquare(); // this will do fade out
	}
}
