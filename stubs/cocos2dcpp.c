/* Stand-in for the cocos2d-x engine's native library libcocos2dcpp: the build makes an empty
 * library of it so that Dn's System.loadLibrary finds one. Dn declares no native method. */
