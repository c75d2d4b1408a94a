// Stand-in for the host (not the real API): texts by key from the data file; an unknown key is its own text.
package standin.data;

import com.atlassian.jira.util.I18nHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class I18nHelperImpl implements I18nHelper {

    private final Map<String, String> texts = new HashMap<>();

    public I18nHelperImpl(Data data) {
        for (GlobalPermissionData p : data.globalPermissions) {
            putIfSet(p.getNameI18nKey(), p.name);
            putIfSet(p.getDescriptionI18nKey(), p.description);
        }
        for (ProjectPermissionData p : data.projectPermissions) {
            putIfSet(p.getNameI18nKey(), p.name);
            putIfSet(p.getDescriptionI18nKey(), p.description);
        }
        texts.putAll(data.i18nTexts);
    }

    private void putIfSet(String key, String text) {
        if (text != null) {
            texts.put(key, text);
        }
    }

    @Override
    public String getText(String key) {
        if (key == null) {
            return null;
        }
        return texts.getOrDefault(key, key);
    }

    /** The text with {0}, {1}... replaced by the arguments. */
    public String getText(String key, Object... args) {
        String text = getText(key);
        return text == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
