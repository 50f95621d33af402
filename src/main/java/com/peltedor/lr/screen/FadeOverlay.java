/*
 * A timed scene2d action that fades batch drawing toward a colour by installing its own shader on
 * the given SpriteBatch. The fragment shader mixes each texel's rgb with fadecolor by fadealpha,
 * then multiplies by the vertex colour. When the action begins it installs the shader, each update
 * lerps fadealpha across the alpha range over 0.4 s, and when it ends it removes and disposes the
 * shader. Listener callbacks fire at the start and at the end.
 */
package com.peltedor.lr.screen;

import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class FadeOverlay extends TemporalAction implements OverlayListener {

	private ShaderProgram shader;
	private TransitionListener listener;

	/* vertex program */
	final String vertexShaderSource = //
	    "attribute vec4 a_position;\n" //
	        + "attribute vec4 a_color;\n" + "attribute vec2 a_texCoord0;\n" //
	        + "uniform mat4 u_projTrans;\n" //
	        + " \n" //
	        + "varying vec4 vColor;\n" //
	        + "varying vec2 vTexCoord;\n" //
	        + "void main() {\n" //
	        + "       vColor = a_color;\n" //
	        + "       vTexCoord = a_texCoord0;\n" //
	        + "       gl_Position =  u_projTrans * a_position;\n" //
	        + "}";

	/* fragment program */
	final String fragmentShaderSource = //
	    "#ifdef GL_ES\n" //
	        + "#define LOWP lowp\n" //
	        + "precision mediump float;\n" //
	        + "#else\n" //
	        + "#define LOWP \n" //
	        + "#endif\n" //
	        + "//texture 0\n" //
	        + "uniform sampler2D u_texture;\n" //
	        + "\n" //
	        + "// fade alpha: change over time \n" //
	        + "uniform float fadealpha;\n" //
	        + "// fade with color\n" //
	        + "uniform vec3 fadecolor;\n" //
	        + "\n" //
	        + "//\"in\" attributes from our vertex shader\n" //
	        + "varying LOWP vec4 vColor;\n" //
	        + "varying vec2 vTexCoord;\n" //
	        + "\n" //
	        + "void main() {\n" //
	        + "       //sample our texture\n" //
	        + "       vec4 texColor = texture2D(u_texture, vTexCoord);\n" //
	        + "               \n" //
	        + "       //fade color \n"    //
	        + "       texColor.rgb = mix(texColor.rgb, fadecolor, fadealpha);\n"    //
	        + "        \n"    //
	        + "       //final colour, multiplied by vertex colour\n" //
	        + "       gl_FragColor = texColor * vColor;\n" //
	        + "}";

	/**
	 * At the start the colour is 30% mixed toward fadeColor, and at the end it is fully replaced.
	 */
	private float fromAlpha = 0.3f;
	private float toAlpha = 1.0f;
	/**
	 * Copies BLACK, so the shared constant is not altered.
	 */
	private Color fadeColor = new Color(Color.BLACK);

	private final SpriteBatch batch;

	public FadeOverlay(SpriteBatch batch) {
		setDuration(0.4f);
		this.batch = batch;
	}

	/**
	 * fromAlpha is also the uniform's first value in initShader, so set the range before the
	 * action begins.
	 */
	public void setAlphaRange(float from, float to) {
		this.fromAlpha = from;
		this.toAlpha = to;
	}

	@Override
	public void resize(int width, int height) {

	}

	@Override
	public void setShaderEnabled(boolean enabled) {
		// Tears down only while the batch still uses this overlay's shader, and restores strict
		// uniform checks.
		if (shader != null && batch.getShader() == shader) {
			ShaderProgram.pedantic = true;
			batch.setShader(null);
			shader.dispose();
			shader = null;
		}
		if (enabled) {
			initShader();
		}
	}

	@Override
	protected void update(float percent) {
		// Before the shader exists or after it is removed, updates do nothing.
		if (shader == null) {
			return;
		}
		shader.begin();
		// For example, percent 0.5 with the default range gives lerp(0.3, 1.0, 0.5) = 0.65.
		float alpha = com.badlogic.gdx.math.MathUtils.lerp(fromAlpha, toAlpha, percent);
		shader.setUniformf("fadealpha", alpha);
		shader.end();
	}

	@Override
	protected void begin() {
		if (listener != null) {
			// The fade-in callback fires as the action starts, before the shader is installed.
			listener.onFadeInFinished();
		}
		initShader();
	}

	@Override
	protected void end() {
		setShaderEnabled(false);
		if (listener != null) {
			listener.onFadeOutFinished();
		}
	}

	public void initShader() {
		// Builds a shader only when none exists, so repeated calls do not stack programs.
		if (shader == null && batch.getShader() != shader) {
			// Non-pedantic mode stops setUniformf from throwing on uniforms that the compiled
			// program lacks.
			ShaderProgram.pedantic = false;
			shader = new ShaderProgram(vertexShaderSource, fragmentShaderSource);
			batch.setShader(shader);
			shader.begin();
			// The uniforms start at fromAlpha, so frames drawn before the first update match
			// percent 0.
			shader.setUniformf("fadealpha", fromAlpha);
			shader.setUniformf("fadecolor", fadeColor.r, fadeColor.g, fadeColor.b);
			shader.end();
		}
	}

}
