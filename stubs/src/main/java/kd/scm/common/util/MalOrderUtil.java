// Replacement for the maker's library: mall settings (mall version, default currency) read from "scm_param".
package kd.scm.common.util;

public class MalOrderUtil {

    private MalOrderUtil() {
    }

    /** true for the new mall version: parameter "defaultmalversion" = "true". */
    public static boolean getDefaultMalVersion() {
        return Boolean.parseBoolean(ParamUtil.getParam("defaultmalversion"));
    }

    /** The default currency's pk as text (parameter "defaultcurrency"), null when not set. */
    public static String getDefaultCurrency() {
        return ParamUtil.getParam("defaultcurrency");
    }
}
