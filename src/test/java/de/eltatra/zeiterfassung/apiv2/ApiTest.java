/*
 * Runs on Robolectric's Android to check the api classes. A Mask parsed by Gson, including an
 * empty label and the second button, must survive a Parcel round trip unchanged. Bytes encrypted
 * by EncryptionHelper must decrypt only with the same key.
 */
package de.eltatra.zeiterfassung.apiv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test
    public void maskReadFromJsonSurvivesAParcel() {
        Mask mask = new Gson().fromJson("{\"id\":3,\"terminalId\":7,\"showTime\":15,\"admin\":true,"
                + "\"labels\":[{\"label\":\"Anna\"},{\"label\":\"\"}],\"buttons\":[{\"label\":\"Start\",\"action\":2},{\"label\":\"Stopp\",\"action\":3}]}", Mask.class);
        Parcel parcel = Parcel.obtain();
        mask.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; rewinding makes createFromParcel read from the
        // first int.
        parcel.setDataPosition(0);
        Mask copy = Mask.CREATOR.createFromParcel(parcel);

        assertEquals(3, copy.getId());
        assertEquals(7, copy.getTerminalId());
        assertEquals(15, copy.getShowTime());
        assertTrue(copy.isAdmin());
        assertEquals("Anna", copy.getLabels().get(0).getLabel());
        assertEquals("", copy.getLabels().get(1).getLabel());
        assertEquals("Stopp", copy.getButtons().get(1).getLabel());
        assertEquals(3, copy.getButtons().get(1).getAction());
    }

    @Test
    public void bytesDecryptOnlyWithTheKeyTheyWereEncryptedWith() {
        // The singleton is shared, so the key set here stays in place for anything else that uses
        // it later in the run.
        EncryptionHelper helper = EncryptionHelper.getInstance();
        byte[] text = "{\"aktion\":1,\"kartenNummer\":\"1001\"}".getBytes();
        // 32 ASCII bytes give an AES-256 key.
        helper.setKey("0123456789abcdef0123456789abcdef".getBytes());
        byte[] encrypted = helper.encryptBytes(text);
        assertFalse(Arrays.equals(text, encrypted));
        // genIv is not called between the two steps, so decryption uses the same IV as encryption.
        assertArrayEquals(text, helper.decryptBytes(encrypted));

        helper.setKey("fedcba9876543210fedcba9876543210".getBytes());
        // With the other key, decryption either fails the padding check and throws, or by chance
        // yields differing bytes; the test accepts both outcomes.
        try {
            assertFalse(Arrays.equals(text, helper.decryptBytes(encrypted)));
        } catch (IllegalStateException wrongKey) {
            // the padding did not fit
        }
    }
}
