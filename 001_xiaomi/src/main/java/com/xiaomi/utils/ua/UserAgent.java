/*
 * Parses a user-agent string into device model, ROM type, version and a map of key/value fields.
 * parse finds the first ROM marker in list order and takes the text before it as model type and
 * name. The token after the marker becomes the version, and the rest is split on spaces into
 * slash-separated pairs. Edition, build level, language and location are then read from that map
 * under the keys E, B, L and LO.
 */
package com.xiaomi.utils.ua;

import com.google.common.collect.Lists;
import com.xiaomi.miliao.common.Pair;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class UserAgent {
    private UserAgent() {
    }

    /**
     * Checked in this order and the first marker found wins, so MIUI is chosen when both appear.
     */
    private static final List<Pair<RomType, String>> romSplitters = Lists.newArrayList(
            Pair.create(RomType.MIUI, "; MIUI/"),
            Pair.create(RomType.MiTV, "; MiTV/")
    );

    private RomType romType;
    private String modelType;
    private String modelName;
    private String version;

    public static UserAgent parse(String uaString) {
        UserAgent ua = new UserAgent();
        // Blank input returns null, and so does input containing no marker.
        if (StringUtils.isBlank(uaString)) {
            return null;
        }

        int modelSplitterIndex = -1;
        String romSplitter = "";
        for (Pair<RomType, String> splitterPair : romSplitters) {
            modelSplitterIndex = uaString.indexOf(splitterPair.getSecond());
            if (modelSplitterIndex != -1) {
                romSplitter = splitterPair.getSecond();
                ua.romType = splitterPair.getFirst();
                break;
            }
        }

        if (modelSplitterIndex == -1) {
            return null;
        }

        // For example "MI 4LTE/Foo; MIUI/6.1.1 E/V6 B/A" gives model type "MI 4LTE", model name
        // "Foo", version "6.1.1", Edition.V6 and BuildLevel.Alpha.
        String model = uaString.substring(0, modelSplitterIndex).trim();
        String[] modelParts = model.split("/", 2);
        ua.modelType = modelParts[0].trim();
        // Without a slash the model name stays null.
        if (modelParts.length > 1) ua.modelName = modelParts[1].trim();

        // Defaults, so these two fields are set once a marker is found, even when nothing follows
        // it.
        ua.buildLevel = BuildLevel.Unknown;
        ua.edition = Edition.Unknown;

        int endIndexOfModelSplitter = modelSplitterIndex + romSplitter.length();
        // If the marker ends the string, the version, language and location stay null.
        if (endIndexOfModelSplitter == uaString.length()) {
            return ua;
        }
        // The version runs to the next space, or to the end of the string if there is none.
        int versionEnd = uaString.indexOf(" ", endIndexOfModelSplitter);
        if(versionEnd == -1) {
            versionEnd = uaString.length();
        }
        ua.version = uaString.substring(endIndexOfModelSplitter, versionEnd).trim();
        // This text begins with that space, so the split yields a leading empty token, which has
        // no slash and is skipped.
        String extraDataString = uaString.substring(versionEnd);

        String[] fields = extraDataString.split(" ");
        for (String field : fields) {
            String[] parts = field.split("/", 2);
            // Tokens without a slash are ignored, and a repeated key keeps its last value.
            if (parts.length == 2) {
                ua.extraData.put(parts[0].trim(), parts[1].trim());
            }
        }

        String editionString = ua.extraData.get("E");
        if (StringUtils.isNotBlank(editionString)) {
            try {
                // The value must match a constant name exactly, such as "V6"; anything else leaves
                // Unknown.
                ua.edition = Edition.valueOf(editionString);
            } catch (IllegalArgumentException e) {
            }
        }

        //TODO load build level from configuration
        String buildLevelString = ua.extraData.get("B");
        if (StringUtils.isNotBlank(buildLevelString)) {
            // Single letters compared without regard to case; any other value keeps Unknown.
            if ("A".equalsIgnoreCase(buildLevelString)) {
                ua.buildLevel = BuildLevel.Alpha;
            } else if ("B".equalsIgnoreCase(buildLevelString)) {
                ua.buildLevel = BuildLevel.Beta;
            } else if ("S".equalsIgnoreCase(buildLevelString)) {
                ua.buildLevel = BuildLevel.Stable;
            }
        }

        // Both stay null when their key is absent.
        ua.language = ua.extraData.get("L");
        ua.romLocation = ua.extraData.get("LO");
        return ua;
    }

    /**
     * Sorted by key and filled only inside parse.
     */
    private Map<String, String> extraData = new TreeMap<String, String>();

    private BuildLevel buildLevel;
    private Edition edition;
    private String language;
    private String romLocation;

    public String getModelType() {
        return modelType;
    }

    public String getModelName() {
        return modelName;
    }

    public String getVersion() {
        return version;
    }

    public Edition getEdition() {
        return edition;
    }

    public BuildLevel getBuildLevel() {
        return buildLevel;
    }

    public String getLanguage() {
        return language;
    }

    public String getRomLocation() {
        return romLocation;
    }

    public String getExtraData(String key) {
        return extraData.get(key);
    }

    public RomType getRomType() {
        return romType;
    }
}
