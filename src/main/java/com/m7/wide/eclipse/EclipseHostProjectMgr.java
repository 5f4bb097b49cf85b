package com.m7.wide.eclipse;

/**
 * The Eclipse host's project manager: what the framework asks of the workspace about projects.
 */
public class EclipseHostProjectMgr {
}
