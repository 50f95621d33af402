package com.peltedor.lr.screen;

import com.badlogic.gdx.graphics.Color;

public class ColorDelegateActor extends com.badlogic.gdx.scenes.scene2d.ui.ImageButton {

	public ColorDelegateActor(com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle style) {
		super(style);
	}

	// the colour is read from and written to the object returned by getImage()
	@Override
	public Color getColor() {
		return getImage().getColor();
	}

	@Override
	public void setColor(Color color) {
		getImage().setColor(color);
	}
}
