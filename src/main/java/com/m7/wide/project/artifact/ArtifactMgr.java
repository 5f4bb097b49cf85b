package com.m7.wide.project.artifact;

/**
 * The artifact manager's statistics: time spent making pages' Java code while artifacts are
 * collected and documents validated.
 */
public class ArtifactMgr {

    /** milliseconds spent parsing pages for their Java code, summed over all compilations */
    public static long jspCompTime;

    /** milliseconds spent compiling pages in all, parsing included */
    public static long jspCompTolalTime;
}
