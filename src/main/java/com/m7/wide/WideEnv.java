package com.m7.wide;

import com.m7.wide.eclipse.EclipseHostProjectMgr;

/**
 * The framework environment: the host's services, one instance, made when the plug-in starts.
 */
public class WideEnv {

    private static WideEnv sEnv;

    private EclipseHostProjectMgr mHostProjectMgr;

    /**
     * Makes the environment the installed one.
     *
     * @param hostProjectMgr the host's project manager
     */
    public WideEnv(EclipseHostProjectMgr hostProjectMgr) {
        mHostProjectMgr = hostProjectMgr;
        sEnv = this;
    }

    /**
     * @return the installed environment
     */
    public static WideEnv getEnv() {
        return sEnv;
    }

    /**
     * @return the host's project manager
     */
    public EclipseHostProjectMgr getHostProjectMgr() {
        return mHostProjectMgr;
    }
}
