/*
 * Annotated Glide module with no overrides, so Glide keeps its default configuration.
 */
package my.com.zalretec.saradisefoodorder;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
@SuppressWarnings("unused")
public final class MyAppGlideModule extends AppGlideModule {
}
