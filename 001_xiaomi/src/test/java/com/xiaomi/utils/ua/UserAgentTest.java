/*
 * Tests for parsing device user-agent text: a model with an optional "/name", a semicolon, a ROM
 * with a version, then space-separated key/value parts such as E, B, L and LO. Text of any other
 * shape gives null.
 */
package com.xiaomi.utils.ua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UserAgentTest {

    @Test
    public void parsesAMiuiUserAgent() {
        // "B/S" maps to the Stable build level and "E/V6" to edition V6, and each raw part can
        // still be read through getExtraData.
        UserAgent ua = UserAgent.parse("MI 4LTE/cancro; MIUI/6.1.15 E/V6 B/S L/zh-CN LO/CN");
        assertEquals(RomType.MIUI, ua.getRomType());
        assertEquals("MI 4LTE", ua.getModelType());
        assertEquals("cancro", ua.getModelName());
        assertEquals("6.1.15", ua.getVersion());
        assertEquals(Edition.V6, ua.getEdition());
        assertEquals(BuildLevel.Stable, ua.getBuildLevel());
        assertEquals("zh-CN", ua.getLanguage());
        assertEquals("CN", ua.getRomLocation());
        assertEquals("V6", ua.getExtraData("E"));
    }

    @Test
    public void parsesAMiTvUserAgentWithUnknownParts() {
        // The unknown codes V9 and X map to Unknown rather than failing, and a model with no "/"
        // leaves the model name null.
        UserAgent ua = UserAgent.parse("MiTV2; MiTV/1.2 E/V9 B/X");
        assertEquals(RomType.MiTV, ua.getRomType());
        assertEquals("MiTV2", ua.getModelType());
        assertNull(ua.getModelName());
        assertEquals("1.2", ua.getVersion());
        assertEquals(Edition.Unknown, ua.getEdition());
        assertEquals(BuildLevel.Unknown, ua.getBuildLevel());

        // An empty version after "MIUI/" gives a null version.
        UserAgent bare = UserAgent.parse("MI 3; MIUI/");
        assertNull(bare.getVersion());
        assertEquals(BuildLevel.Unknown, bare.getBuildLevel());
    }

    @Test
    public void givesNullForOtherUserAgents() {
        assertNull(UserAgent.parse(" "));
        assertNull(UserAgent.parse("Mozilla/5.0 (X11; Linux x86_64)"));
    }
}
