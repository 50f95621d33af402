/*
 * A timed scene2d action that puts a vignette fragment shader on a shared SpriteBatch for 0.7
 * seconds. begin creates the shader and pushes the starting uniforms through resize. Each update
 * interpolates the circle radius from startRadius to endRadius and the blend alpha from minAlpha
 * to maxAlpha. end removes and disposes the shader and then notifies the listener. The center and
 * start radius reach the shader only through resize, so they take effect when the shader is
 * created or on the next resize.
 */
package com.peltedor.lr.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.TemporalAction;

public class VignetteGroup extends TemporalAction implements OverlayListener   {

	// vignette
	
	//  vignetteinputs  = vignette [0]=radius, [1] alpha
	
	private ShaderProgram shader;
	/**
	 * Circle radius at the start and end of the action, measured from the center in units of
	 * screen height; pixels farther out blend toward vignetteColor.
	 */
	private float startRadius;
	private float endRadius;
	/**
	 * onFadeInFinished fires from begin and onFadeOutFinished from end; with no listener set,
	 * nothing is notified.
	 */
	private TransitionListener listener;
	/**
	 * The vertex shader passes values through and uses SpriteBatch's standard attribute and
	 * uniform names, so the batch can draw with it unchanged.
	 */
	final String vertexShaderSource = "attribute vec4 a_position;\n"+
		"attribute vec4 a_color;\n"+
		"attribute vec2 a_texCoord0;\n"+
		"uniform mat4 u_projTrans;\n " +
		"\n" +
		"varying vec4 vColor;\n" +
		"varying vec2 vTexCoord;\n" +
		"void main() {\n" +
		"       vColor = a_color;\n" +
		"       vTexCoord = a_texCoord0;\n" +
		"       gl_Position =  u_projTrans * a_position;\n" +
		"}";

	/**
	 * The fragment shader moves texels outside radius vignetteinputs.x toward vignettecolor and
	 * blends by vignetteinputs.y. On a 1600x900 screen with the center at (0.5, 0.5), pixel (1250,
	 * 450) gets an x of 0.28125, scaled by 1.78 to a length of 0.5, so a 0.3 radius gives it the
	 * full colour.
	 */
	final String fragmentShaderSource = "#ifdef GL_ES\n"+
		"#define LOWP lowp\n" +
	    "precision mediump float;\n" +
	    "#else\n" +
	    "#define LOWP \n" +
	    "#endif\n" +
		"//texture 0\n" +
	    "uniform sampler2D u_texture;\n" + 
		"\n"+
		"// fade data: x=radius, y=alpha\n" +   
		"uniform vec2 vignetteinputs;\n" +  
	    "// fade with color\n" +   
	    "uniform vec3 vignettecolor;\n"+   
		"\n"+
		"// screen relative center pos \n"+
		"uniform vec2 vignettecenterpos;\n"+
		"\n"+
		"//our screen screenresolution, set from Java whenever the display is resized\n" + 
		"uniform vec2 screenresolution;\n" + 
		"\n" + 
		"//\"in\" attributes from our vertex shader\n" +
		"varying LOWP vec4 vColor;\n" + 
		"varying vec2 vTexCoord;\n" +
		"\n" +
		"//RADIUS of our vignette, where 0.5 results in a circle fitting the screen\n" +
		"const float RADIUS = 0.3;\n" +
		"\n" + 
		"//softness of our vignette, between 0.0 and 1.0\n" + 
		"const float SOFTNESS = 0.002;\n" + 
		"\n" + 
		"void main() {\n" + 
		"       //sample our texture\n" + 
		"       vec4 texColor = texture2D(u_texture, vTexCoord);\n" + 
		"               \n" + 
		"       //1. VIGNETTE\n" + 
		"       \n" + 
		"       //determine center position\n" + 
		"       vec2 position = (gl_FragCoord.xy / screenresolution.xy) - vignettecenterpos;\n" + 
		"       \n" + 
		"       position.x *= screenresolution.x / screenresolution.y;\n" + 
		"       \n" + 
		"       //(pixel variant) determine the vector length of the center position\n" + 
		"       float len = length(position);\n" + 
		"       \n" + 
		"       //(pixel variant) use smoothstep to create a smooth vignette\n" + 
		"       float vignette = smoothstep(vignetteinputs.x, vignetteinputs.x-SOFTNESS, len);\n" + 
		"       \n" + 
		"       vec3 tmpColor = mix(vignettecolor, texColor.rgb, vignette);\n" + 
		"       texColor.rgb = mix(texColor.rgb, tmpColor, vignetteinputs.y);\n" +	 
		"        \n" + 
		"       //final colour, multiplied by vertex colour\n" + 
		"       gl_FragColor = texColor * vColor;\n" + 
		"}";

	/**
	 * minAlpha and maxAlpha feed the second vignetteinputs value, the blend amount, not the
	 * circle radius.
	 */
	private float minAlpha = 0.3f;
	private float maxAlpha = 1f;
	/**
	 * Multiplies percent in the alpha lerp, so the blend reaches maxAlpha a third of the way
	 * through the action, and the clamp holds it there.
	 */
	private final float fadeSpeed = 3f;

	private Color vignetteColor;

	// center position, normalized as 0-1
	private final Vector2 centerPos = new Vector2(0.1f, 0.1f);
	/**
	 * The shader is installed on this shared batch, so anything else drawn with the batch while
	 * the action runs also gets the vignette.
	 */
	private final SpriteBatch batch;
	
	public VignetteGroup(SpriteBatch batch) {
		super();				
		this.vignetteColor = new Color(Color.BLACK);
		this.setDuration(0.7f);
		this.batch = batch;
	}

	public void setVignetteInputs(float startRadius, float endRadius) {
		this.startRadius = startRadius;
		this.endRadius = endRadius;		
	}

	public void setCenter(float x, float y, boolean invertY) {
		// Converts screen pixels to the 0 to 1 range the shader expects and clamps off-screen
		// points to the edge; for example, x 400 on an 800-wide display gives 0.5.
		centerPos.x = MathUtils.clamp(x/Gdx.graphics.getWidth(), 0, 1);
		centerPos.y = MathUtils.clamp(y/Gdx.graphics.getHeight(), 0, 1);
		// gl_FragCoord starts at the bottom left, so callers whose y counts down from the top,
		// such as touch input, pass invertY.
		if (invertY) {
			centerPos.y = 1 - centerPos.y;
		}
	}

	/**
	 * Gets called by caller when the screen is resized
	 */
	@Override
	public void resize(int width, int height) {
		// Before the shader exists there is nothing to update; enableShader calls this again once
		// it creates one.
		if (shader == null) {
			return;
		}
		
		// Uniforms can only be set while the program is begun.
		shader.begin();
		shader.setUniformf("screenresolution", width, height);
		// The blend starts at minAlpha (0.3), a partial vignette, until the per-step update
		// overwrites it.
		shader.setUniformf("vignetteinputs",startRadius, minAlpha);
		shader.setUniformf("vignettecolor",vignetteColor.r,vignetteColor.g,vignetteColor.b);
		shader.setUniformf("vignettecenterpos", centerPos.x, centerPos.y);		
		shader.end();

	}

	public void setListener(TransitionListener l) { 
		listener = l;
	}

	@Override
	public void setShaderEnabled(boolean enabled) {
		// if shader exists - remove it and set null
		if (this.shader != null && batch.getShader() == this.shader) {
			ShaderProgram.pedantic = true;
			// A null shader puts the batch back on its default shader.
			batch.setShader(null);
			shader.dispose();
			this.shader = null;
		}

		if (enabled) {			
			enableShader();
		}
	}

	@Override
	protected void update(float percent) {
		if (shader==null){
			return;
		}

		shader.begin();		
		
		// Example: with startRadius 0.8, endRadius 0, and percent 0.25, the radius is 0.6 and the
		// alpha is lerp(0.3, 1, 0.75) = 0.825.
		float radius = MathUtils.lerp(startRadius, endRadius, percent);
		float alpha = MathUtils.clamp(MathUtils.lerp(minAlpha, maxAlpha, percent*fadeSpeed),0,1);

		
		
		shader.setUniformf("vignetteinputs",radius, alpha);		
		shader.end();

	}

	@Override
	protected void begin() {
		// begin runs the first time the action acts, before the shader exists.
		if (listener != null) {
			listener.onFadeInFinished();
		}
		// Creating the shader here, not in the constructor, means it exists only while the action
		// runs.
		enableShader();		
	}

	@Override
	protected void end() {
		// The shader is removed before the listener runs, so the listener never sees the vignette
		// still installed by this action.
		setShaderEnabled(false);
		if (listener != null) {
			listener.onFadeOutFinished();
		}
	}

	public void enableShader() {
		// pedantic false lets setUniformf skip uniforms that the shader compiler dropped instead
		// of throwing.
		if (shader == null && batch.getShader() != shader) {
			ShaderProgram.pedantic = false;
			shader = new ShaderProgram(vertexShaderSource,  fragmentShaderSource);				
			batch.setShader(shader);
			// Pushes the current resolution, start radius, colour and center into the new program.
			resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		}
	}
}
