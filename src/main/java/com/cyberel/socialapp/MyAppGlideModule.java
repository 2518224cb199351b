package com.cyberel.socialapp;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide v4 uses generated code to create its API. Glide's generated code will include
 * all default options from LibraryGlideModules and any AppGlideModule implementation
 * that is annotated with @GlideModule.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {}
