/*
 * Renders a ground strip as a textured triangle strip built from the curve segments of the
 * entity's GroundSplineComponent. onSpawned compiles a small shader, creates a 160-vertex mesh
 * with a matching 640-float buffer, sets the texture to repeat along u and looks up the spline
 * component. Each frame, draw calls renderSpline, which keeps only segments near the camera, fills
 * the buffer, uploads it and draws it. draw relies on onSpawned having run first, because the
 * mesh, shader, bounds and buffer are created there. onDispose releases the mesh and shader.
 */
package com.peltedor.lr.component.renderer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.peltedor.lr.component.GroundSplineComponent;
import com.peltedor.lr.content.BezierCurve;
import com.peltedor.lr.content.HorizontalBounds;
import com.peltedor.lr.entity.ComponentType;
import com.peltedor.lr.gdb.GDBObjectRefTyped;
import com.peltedor.lr.resource.TextureResource;

import org.nustaq.serialization.annotations.Serialize;
import org.nustaq.serialization.annotations.Transient;

@Transient
public class GroundSplineRendererComponent extends RendererComponent
{
    
    /**
     * Horizontal window used to cull segments; renderSpline moves it to the camera before each
     * render.
     */
    private HorizontalBounds bounds;
    private GroundSplineComponent groundSpline;
    ShaderProgram shader;
    Mesh mesh;
    float[] vertices;
    /**
     * Number of vertices written in the last render, which is the count of floats written divided
     * by 4.
     */
    int vertexCount;
    
    @Serialize
    public GDBObjectRefTyped<TextureResource> m_textureRessource;

    private GroundSplineComponent renderSpline(SpriteBatch batch, Texture texture, GroundSplineComponent spline)
    {   
        OrthographicCamera camera = entity.world.cameraComponent.camera;
        // Only bounds.x and bounds.width are read below, so the window follows the camera along x
        // and the y value has no effect on culling.
        bounds.setCenter(camera.position.x, 45.0f);
        
        int index = 0;
        float uvIndex = 0.0f;
        if(spline.pendingPoints != null)
        {
            for(BezierCurve.CurveSegment segment : spline.pendingPoints)
            {
                // Stops once the buffer is full. Each kept segment writes 8 floats, so 640 floats
                // hold at most 80 segments, or 160 vertices.
                if(index >= vertices.length)
                {
                    break;
                }
                // A segment is kept when either of its two edge points has an x inside [bounds.x,
                // bounds.x + width].
                if((bounds.x <= segment.leftNormal.x && bounds.x + bounds.width >= segment.leftNormal.x) || (bounds.x <= segment.rightNormal.x && bounds.x + bounds.width >= segment.rightNormal.x))
                {
                    // Each vertex holds x, y, u, v; v alternates between 0 and 1 per vertex
                    int vertex = index / 4;
                    vertices[index++] = segment.leftNormal.x;
                    vertices[index++] = segment.leftNormal.y;
                    // u grows by 1 for each kept segment, so with Repeat wrapping the texture
                    // tiles once per segment. The left point is written at an index that is a
                    // multiple of 8 and gets v = 0, and the right point gets v = 1.
                    vertices[index++] = uvIndex;
                    vertices[index++] = vertex % 2;
                    
                    vertex = index / 4;
                    vertices[index++] = segment.rightNormal.x;
                    vertices[index++] = segment.rightNormal.y;
                    vertices[index++] = uvIndex;
                    vertices[index++] = vertex % 2;
                    uvIndex += 1.0f;
                }
            }
        }
        
        // The whole buffer is uploaded, but only the first vertexCount vertices are drawn, so old
        // values past the written part never appear.
        mesh.setVertices(vertices);
        vertexCount = index/4;
        Gdx.gl20.glActiveTexture(GL20.GL_TEXTURE0);
        texture.bind();
        shader.begin();
        shader.setUniformMatrix("u_worldView", batch.getProjectionMatrix());
        shader.setUniformi("u_texture", 0);
        // Consecutive left and right points form the triangle strip; with fewer than three
        // vertices nothing is drawn.
        mesh.render(shader, GL20.GL_TRIANGLE_STRIP, 0, vertexCount);
        shader.end();
        return spline;
    }

    @Override
    public void draw(SpriteBatch batch)
    {
        Texture texture = m_textureRessource.getTypedObject().texture;
        
        if(texture != null && groundSpline != null)
        {
            renderSpline(batch, texture, groundSpline);
        }
    }

    @Override
    public void onSpawned()
    {
        super.onSpawned();
        
        Texture texture = m_textureRessource.getTypedObject().texture;
        String vertexProg =
                "attribute vec2 a_position;                    \n" +
                "attribute vec2 a_texCoord%d;                 \n" +
                "uniform mat4 u_worldView;                    \n" +
                "varying vec4 v_color;                        \n" +
                "varying vec2 v_texCoords;                    \n" +
                "void main()                                  \n" +
                "{                                            \n" +
                "   v_color = vec4(1, 1, 1, 1);               \n" +
                "   v_texCoords = a_texCoord%d;               \n" +
                "   gl_Position = u_worldView * vec4(a_position.xy, 0.0, 1.0);\n" +
                "}                                            \n";
        
        String fragProg =
                "#ifdef GL_ES                             \n" +
                "precision mediump float;                 \n" +
                "#endif                                   \n" +
                "varying vec4 v_color;                    \n" +
                "varying vec2 v_texCoords;                \n" +
                "uniform sampler2D u_texture;             \n" +
                "void main()                              \n" +
                "{                                        \n" +
                "  gl_FragColor = v_color * texture2D(u_texture, v_texCoords);\n" +
                "}";
        int unit = 0;
        // Both %d placeholders become texture unit 0, which makes the attribute name a_texCoord0.
        // That name must match the alias of the mesh's texture coordinate attribute.
        this.shader = new ShaderProgram(String.format(vertexProg, unit, unit), fragProg);
        // A capacity of 160 vertices matches the 640-float buffer at 4 floats per vertex (2 for
        // position, 2 for texture coordinates); no indices are used.
        this.mesh = new Mesh(false, 160, 0, 
                new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"),
                new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_texCoord0", 0));
        vertices = new float[640];
        
        // Repeat along u lets the growing per-segment u values keep tiling; v only spans 0 to 1
        // and is clamped.
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.ClampToEdge);
        
        bounds = new HorizontalBounds(-20.0f, 0.0f, 180.0f, 90.0f);
        // Looked up once here; draw skips rendering while this is null.
        groundSpline = ComponentType.getComponent(GroundSplineComponent.class, entity);
     
    }

    @Override
    public void onDispose()
    {
        super.onDispose();
        // The null checks let disposal run even if onSpawned never created these resources.
        if(mesh != null)
        {
            mesh.dispose();
            mesh = null;
        }
        if(shader != null)
        {
            shader.dispose();
            shader = null;
        }
        bounds = null;
        groundSpline = null;
        m_textureRessource = null;
        vertices = null;
    }
    
    
}
