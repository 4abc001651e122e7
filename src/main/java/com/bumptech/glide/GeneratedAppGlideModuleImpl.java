// What Glide's annotation processor writes for the app's AppGlideModule (MyGlideModule): Glide looks
// this class up by name at its start and hands the module its options and registry (the AppInfo
// icon loader, the OkHttp url loader). No processor runs in this build, so it is written out here.
package com.bumptech.glide;

import android.content.Context;
import androidx.annotation.NonNull;
import com.miderex.mangovpn.datasource.img.MyGlideModule;
import java.util.Collections;
import java.util.Set;

public final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyGlideModule appGlideModule = new MyGlideModule();

    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }
}
