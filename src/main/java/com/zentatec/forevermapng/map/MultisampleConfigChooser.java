package com.zentatec.forevermapng.map;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGB565 config with a 16 bit depth buffer and anti-aliasing: multisampling when the
 * device has it, else NVIDIA coverage anti-aliasing, else none.
 */
public class MultisampleConfigChooser implements GLSurfaceView.EGLConfigChooser {

    private static final int EGL_COVERAGE_BUFFERS_NV = 0x30E0;
    private static final int EGL_COVERAGE_SAMPLES_NV = 0x30E1;

    private boolean usesCoverageAa;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[][] specs = {
                {EGL10.EGL_SAMPLE_BUFFERS, 1, EGL10.EGL_SAMPLES, 2},
                {EGL_COVERAGE_BUFFERS_NV, 1, EGL_COVERAGE_SAMPLES_NV, 2},
                {}};
        for (int i = 0; i < specs.length; i++) {
            int[] spec = new int[specs[i].length + 9];
            int[] base = {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16};
            System.arraycopy(base, 0, spec, 0, base.length);
            System.arraycopy(specs[i], 0, spec, base.length, specs[i].length);
            spec[spec.length - 1] = EGL10.EGL_NONE;
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (egl.eglChooseConfig(display, spec, configs, 1, count) && count[0] > 0) {
                usesCoverageAa = i == 1;
                return configs[0];
            }
        }
        throw new IllegalArgumentException("No EGL config with a 16 bit depth buffer");
    }

    /** Whether the chosen config uses coverage anti-aliasing, whose buffer must be cleared too. */
    public boolean usesCoverageAa() {
        return usesCoverageAa;
    }
}
