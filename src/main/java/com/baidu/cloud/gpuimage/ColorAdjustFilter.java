/*
 * Chains six GPUImage filters in a fixed order: contrast, brightness, exposure, hue, saturation,
 * sharpen. Each setter clamps its value and forwards it to the filter at a fixed index in
 * mFilters, so the order in the constructor and the indices in the setters must stay in step.
 */
package com.baidu.cloud.gpuimage;

import android.content.Context;

import com.baidu.cloud.gpuimage.basefilters.GPUImageBrightnessFilter;
import com.baidu.cloud.gpuimage.basefilters.GPUImageContrastFilter;
import com.baidu.cloud.gpuimage.basefilters.GPUImageExposureFilter;
import com.baidu.cloud.gpuimage.basefilters.GPUImageFilter;
import com.baidu.cloud.gpuimage.basefilters.GPUImageFilterGroup;
import com.baidu.cloud.gpuimage.basefilters.GPUImageHueFilter;
import com.baidu.cloud.gpuimage.basefilters.GPUImageSaturationFilter;
import com.baidu.cloud.gpuimage.basefilters.GPUImageSharpenFilter;

import java.util.ArrayList;
import java.util.Arrays;

public class ColorAdjustFilter extends GPUImageFilterGroup {

    public ColorAdjustFilter(Context context) {
        // The setters cast mFilters by position, so indices 0 to 5 must keep these types.
        super(new ArrayList<GPUImageFilter>(Arrays.<GPUImageFilter>asList(
                new GPUImageContrastFilter(),
                new GPUImageBrightnessFilter(),
                new GPUImageExposureFilter(),
                new GPUImageHueFilter(),
                new GPUImageSaturationFilter(),
                new GPUImageSharpenFilter())));
    }

    public void setBrightness(float brightness) {
        // Values are clamped before use: 1.5 becomes 1.0 and -3 becomes -1.0.
        brightness = Math.max(-1f, Math.min(1f, brightness));
        ((GPUImageBrightnessFilter) mFilters.get(1)).setBrightness(brightness);
    }

    public void setContrast(float contrast) {
        // Contrast is clamped to 0..4; for example 5 becomes 4.
        contrast = Math.max(0f, Math.min(4f, contrast));
        ((GPUImageContrastFilter) mFilters.get(0)).setContrast(contrast);
    }

    public void setExposure(float exposure) {
        // Exposure is clamped to -10..10; for example 12 becomes 10.
        exposure = Math.max(-10f, Math.min(10f, exposure));
        ((GPUImageExposureFilter) mFilters.get(2)).setExposure(exposure);
    }

    public void setHue(float hue) {
        // Hue is clamped to -180..180.
        hue = Math.max(-180f, Math.min(180f, hue));
        ((GPUImageHueFilter) mFilters.get(3)).setHue(hue);
    }

    public void setSaturation(float saturation) {
        // Saturation is clamped to 0..2; a negative input becomes 0.
        saturation = Math.max(0f, Math.min(2f, saturation));
        ((GPUImageSaturationFilter) mFilters.get(4)).setSaturation(saturation);
    }

    public void setSharpness(float sharpness) {
        // Unlike contrast and saturation, sharpness accepts negative values down to -4.
        sharpness = Math.max(-4f, Math.min(4f, sharpness));
        ((GPUImageSharpenFilter) mFilters.get(5)).setSharpness(sharpness);
    }
}
