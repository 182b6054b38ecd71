package expo.modules.sardineexpoconfig;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SardineExpoConfigModuleTest {
    @Test
    public void registersItsName() {
        // Expo reads the name from the module's definition when it registers the module.
        assertEquals("SardineExpoConfig", new SardineExpoConfigModule().definition().getName());
    }
}
