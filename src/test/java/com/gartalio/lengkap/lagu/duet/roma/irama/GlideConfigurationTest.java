/*
 * Checks that the app manifest declares exactly one Glide module, that it is a GlideConfiguration,
 * and that Glide can then be built for the test application.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndBuildsWithIt() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        // Glide.get builds the singleton from the manifest modules, so an exception while applying
        // the module's options fails the test here.
        Glide.get(RuntimeEnvironment.getApplication());
    }
}
