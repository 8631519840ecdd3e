/*
 * Smooths skin in three inputs. Each draw renders the input through a surface blur and a Gaussian
 * blur into their own textures and binds them as the second and third inputs. The shader then
 * changes only pixels that pass a skin-tone test, taking green-channel detail (original minus
 * Gaussian) and laying it over the surface blur, and applies brightness and pink to every pixel.
 * needBlend is the sum of the three levels, so with all levels at 0 the shader passes the input
 * through. The blur buffers exist only after onOutputSizeChanged, which needs the GL context set
 * up by init.
 */
package com.baidu.cloud.gpuimage;

import android.opengl.GLES20;

import com.baidu.cloud.gpuimage.basefilters.GPUImageFilter;
import com.baidu.cloud.gpuimage.basefilters.GPUImageGaussianBlurFilter;
import com.baidu.cloud.gpuimage.basefilters.GPUImageSurfaceBlurFilter;
import com.baidu.cloud.gpuimage.basefilters.GPUImageThreeInputFilter;
import com.baidu.cloud.gpuimage.graphics.GlUtil;

public class GPUImageNaturalBeautyFilter extends GPUImageThreeInputFilter {
    /**
     * A pixel counts as skin if r > 0.3725, g > 0.1568, b > 0.0784, r > b, |r-g| > 0.0588 and the
     * channel spread is > 0.0588. Non-skin pixels keep their colour as smoothColor but still pass
     * the final mix. That mix weighs the colour times (brightLevel + 1) against the colour times
     * saturateMatrix by pinkLevel, so pinkLevel 1 ignores brightness.
     */
    private static final String NATURAL_BEAUTY_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "\n" +
            "varying mediump vec2 textureCoordinate;\n" +
            "varying mediump vec2 textureCoordinate2;\n" +
            "varying mediump vec2 textureCoordinate3;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform sampler2D inputImageTexture2;\n" +
            "uniform sampler2D inputImageTexture3;\n" +
            "uniform mediump float needBlend;\n" +
            "uniform mediump float pinkLevel;\n" +
            "uniform mediump float brightLevel;\n" +

            "\n" +
            "const highp vec3 W = vec3(0.299, 0.587, 0.114);\n" +
            "const highp mat3 saturateMatrix = mat3(\n" +
            "    1.1102, -0.0598, -0.061,\n" +
            "    -0.0774, 1.0826, -0.1186,\n" +
            "    -0.0228, -0.0228, 1.1772);\n" +
            "\n" +
            "float hardLight(float color)\n" +
            "{\n" +
            "   return mix(1.0 - (1.0 - color) * (1.0 - color) * 2.0, color * color * 2.0, step(color, 0.5));\n" +
            "}\n" +
            "float blendLinearDodge(float base, float blend) {\n" +
            "   // Note : Same implementation as BlendAddf\n" +
            "   return min(base+blend,1.0);\n" +
            "}\n" +
            "\n" +
            "vec3 blendLinearDodge(vec3 base, vec3 blend) {\n" +
            "   // Note : Same implementation as BlendAdd\n" +
            "   return min(base+blend,vec3(1.0));\n" +
            "}\n" +
            "\n" +
            "vec3 blendLinearDodge(vec3 base, vec3 blend, float opacity) {\n" +
            "   return (blendLinearDodge(base, blend) * opacity + base * (1.0 - opacity));\n" +
            "}\n" +
            "\n" +
            "float blendLinearBurn(float base, float blend) {\n" +
            "   // Note : Same implementation as BlendSubtractf\n" +
            "   return max(base+blend-1.0,0.0);\n" +
            "}\n" +
            "\n" +
            "vec3 blendLinearBurn(vec3 base, vec3 blend) {\n" +
            "   // Note : Same implementation as BlendSubtract\n" +
            "   return max(base+blend-vec3(1.0),vec3(0.0));\n" +
            "}\n" +
            "\n" +
            "vec3 blendLinearBurn(vec3 base, vec3 blend, float opacity) {\n" +
            "   return (blendLinearBurn(base, blend) * opacity + base * (1.0 - opacity));\n" +
            "}\n" +
            "\n" +
            "float blendLinearLight(float base, float blend) {\n" +
            "   return blend<0.5?blendLinearBurn(base,(2.0*blend)):blendLinearDodge(base,(2.0*(blend-0.5)));\n" +
            "}\n" +
            "\n" +
            "vec3 blendLinearLight(vec3 base, vec3 blend) {\n" +
            "   return vec3(blendLinearLight(base.r,blend.r),blendLinearLight(base.g,blend.g),blendLinearLight(base.b,blend.b));\n" +
            "}\n" +
            "\n" +
            "vec3 blendLinearLight(vec3 base, vec3 blend, float opacity) {\n" +
            "   return (blendLinearLight(base, blend) * opacity + base * (1.0 - opacity));\n" +
            "}\n" +
            "\n" +
            "void main(){\n" +
            "\n" +
            "    vec3 centralColor = texture2D(inputImageTexture, textureCoordinate).rgb;\n" +
            "    if(needBlend != 0.0) {\n" +
            "        vec3 smoothColor = vec3(centralColor);\n" +
            "        if (centralColor.r > 0.3725 && centralColor.g > 0.1568 && centralColor.b > 0.0784 " +
            "             && centralColor.r > centralColor.b && abs(centralColor.r-centralColor.g) > 0.0588 " +
            "            && (max(max(centralColor.r, centralColor.g), centralColor.b) - min(min(centralColor.r, centralColor.g), centralColor.b)) > 0.0588) {\n" +
            "            vec4 filterColor = texture2D(inputImageTexture2, textureCoordinate2);" +
            "            vec4 blurColor = texture2D(inputImageTexture3, textureCoordinate3);" +
            "            float highPass = clamp(centralColor.g - blurColor.g  + 0.5, 0.0, 1.0);\n" +
            "            highPass = mix(1.0 - (1.0 - highPass) * (1.0 - highPass) * 2.0, highPass * highPass * 2.0, step(highPass, 0.5));\n" +
            "            smoothColor = blendLinearLight(filterColor.rgb, vec3(highPass), 0.5);\n" +
            "        } else {\n" +
            "            gl_FragColor.rgb = centralColor.rgb;\n" +
            "        }\n" +
            "        gl_FragColor.rgb = mix(smoothColor.rgb * (brightLevel + 1.0), smoothColor * saturateMatrix, pinkLevel);\n" +
            "        gl_FragColor.a = 1.0;\n" +
            "    } else {\n" +
            "        gl_FragColor = vec4(centralColor.rgb, 1.0);\n" +
            "    }\n" +
            "}\n";

    /**
     * An id of -1 means not allocated. onOutputSizeChanged creates them at output size and
     * releaseBuffers frees them.
     */
    private int surfaceBlurFbo = -1;
    private int surfaceBlurTexture = -1;
    private int gaussianFbo = -1;
    private int gaussianTexture = -1;

    /**
     * Uniform locations, valid only after onInit.
     */
    private int needBlendLocation = -1;
    private int brightLevelLocation = -1;
    private int pinkLevelLocation = -1;

    /**
     * Each level is kept in 0..1 so that any setter can recompute needBlend as the sum of all
     * three.
     */
    private float smoothLevel = 0.0f;
    private float brightLevel = 0.0f;
    private float pinkLevel = 0.0f;

    /**
     * The threshold of this blur is replaced whenever setSmoothLevel is called.
     */
    private GPUImageSurfaceBlurFilter surfaceBlurFilter = new GPUImageSurfaceBlurFilter(4.0f, 10.0f);
    private GPUImageFilter gaussianBlurFilter = new GPUImageGaussianBlurFilter(1.0f);

    public GPUImageNaturalBeautyFilter() {
        super(NATURAL_BEAUTY_FRAGMENT_SHADER);
    }

    private void releaseBuffers() {
        // Each id is checked against -1 and reset, so a second call, or one before allocation,
        // does nothing.
        if (surfaceBlurTexture != -1) {
            GlUtil.destroyTextureObject(surfaceBlurTexture);
            surfaceBlurTexture = -1;
        }

        if (surfaceBlurFbo != -1) {
            GlUtil.destroyFramebufferObject(surfaceBlurFbo);
            surfaceBlurFbo = -1;
        }

        if (gaussianTexture != -1) {
            GlUtil.destroyTextureObject(gaussianTexture);
            gaussianTexture = -1;
        }

        if (gaussianFbo != -1) {
            GlUtil.destroyFramebufferObject(gaussianFbo);
            gaussianFbo = -1;
        }
    }

    @Override
    public void draw(int texture) {
        draw(texture, 0);
    }

    @Override
    public void draw(int textureId, int targetFrameBuffer) {
        // Both blur passes read the original texture before the main pass. If no output size was
        // ever set, both FBOs are -1, the blurs are skipped and the extra inputs stay unset.
        if (surfaceBlurFbo != -1) {
            surfaceBlurFilter.draw(textureId, surfaceBlurFbo);
            setSecondTexture(surfaceBlurTexture);
        }

        // The Gaussian result gives the high pass. For example, g 0.6 over blur 0.55 gives 0.55;
        // hard light turns that into 1 - 2(0.45)^2 = 0.595; and linear light at half opacity adds
        // (0.595 - 0.5) x 2 x 0.5 = 0.095 to the surface-blurred colour.
        if (gaussianFbo != -1) {
            gaussianBlurFilter.draw(textureId, gaussianFbo);
            setThirdTexture(gaussianTexture);
        }

        super.draw(textureId, targetFrameBuffer);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The lookups need the program built by super.onInit. The child blur filters are set up
        // here too, in the same GL context.
        needBlendLocation = GLES20.glGetUniformLocation(getProgram(), "needBlend");
        brightLevelLocation = GLES20.glGetUniformLocation(getProgram(), "brightLevel");
        pinkLevelLocation = GLES20.glGetUniformLocation(getProgram(), "pinkLevel");
        surfaceBlurFilter.init();
        gaussianBlurFilter.init();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        surfaceBlurFilter.onOutputSizeChanged(width, height);
        gaussianBlurFilter.onOutputSizeChanged(width, height);

        // The old blur targets are freed before two textures and two FBOs are made at the new
        // width x height, so a resize does not leak them.
        releaseBuffers();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        surfaceBlurTexture = GlUtil.createTextureObject(GLES20.GL_TEXTURE_2D, width, height);
        surfaceBlurFbo = GlUtil.createFBOForTexture(surfaceBlurTexture, GLES20.GL_TEXTURE_2D);

        gaussianTexture = GlUtil.createTextureObject(GLES20.GL_TEXTURE_2D, width, height);
        gaussianFbo = GlUtil.createFBOForTexture(gaussianTexture, GLES20.GL_TEXTURE_2D);

    }

    @Override
    public void onReleased() {
        super.onReleased();
        // The buffers and child filters are released along with this filter, since it owns them.
        releaseBuffers();
        surfaceBlurFilter.release();
        gaussianBlurFilter.release();
    }

    public void setBrightLevel(float brightLevel) {
        // The shader gets 0.3 x level, so 0.5 sends 0.15 and scales colours by 1.15 when pinkLevel
        // is 0.
        brightLevel = Math.max(0, Math.min(1.0f, brightLevel));
        this.brightLevel = brightLevel;
        setFloat(brightLevelLocation, brightLevel * 0.3f);
        // needBlend is 0 only while all three levels are 0; any positive level turns on the blend
        // path.
        setFloat(needBlendLocation, smoothLevel + this.brightLevel + this.pinkLevel);
    }

    public void setPinkLevel(float pinkLevel) {
        pinkLevel = Math.max(0, Math.min(1.0f, pinkLevel));
        this.pinkLevel = pinkLevel;
        // At 1 the output is fully the saturateMatrix colour; at 0 it is fully the brightened
        // colour.
        setFloat(pinkLevelLocation, pinkLevel);
        setFloat(needBlendLocation, this.smoothLevel + this.brightLevel + this.pinkLevel);
    }

    public void setSmoothLevel(float level) {
        smoothLevel = Math.max(0, Math.min(1.0f, level));
        // smoothLevel itself never reaches the shader: it maps 0..1 to a blur threshold of 1..16
        // (0.5 gives 8.5) and feeds needBlend.
        surfaceBlurFilter.setThrehold(1.0f + smoothLevel * 15.0f);
        setFloat(needBlendLocation, smoothLevel + this.brightLevel + this.pinkLevel);
    }
}
