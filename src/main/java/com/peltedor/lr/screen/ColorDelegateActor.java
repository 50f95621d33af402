package com.peltedor.lr.screen;

import com.badlogic.gdx.graphics.Color;

public class ColorDelegateActor extends com.badlogic.gdx.g.a.b.g {

	public ColorDelegateActor(com.badlogic.gdx.g.a.b.g.a_2 source) {
		super(source);
	}

	// the colour is read from and written to the object returned by aa()
	@Override
	public Color C() {
		return aa().C();
	}

	@Override
	public void a(Color color) {
		aa().a(color);
	}
}
