// Stand-in for the device's DRM: a Robolectric shadow of MediaDrm, named in robolectric.properties.
// Under Robolectric MediaDrm answers no properties; this answers PROPERTY_DEVICE_UNIQUE_ID with the
// bytes of the system property "telvizo.drm.deviceUniqueId" that the run gives, none when unset.
package devicestubs;

import android.media.MediaDrm;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaDrm.class)
public class ShadowDeviceDrm {
    public static final String SETTING = "telvizo.drm.deviceUniqueId";

    @Implementation
    protected byte[] getPropertyByteArray(String propertyName) {
        String value = System.getProperty(SETTING);
        if (!MediaDrm.PROPERTY_DEVICE_UNIQUE_ID.equals(propertyName) || value == null) return null;
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
