package com.appvador.ad;

/**
 * Stand-in for AppVador's ad result (an ad service is not rebuilt): carries nothing.
 */
public class AdResult {
}
