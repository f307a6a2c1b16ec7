package com.elranor.model;

/**
 * Body of PUT /stats, written by Gson as it is.
 */
public class DeviceStats {
}
