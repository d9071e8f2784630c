// Replacement for the maker's library: exception and operation-message text.
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ExceptionUtil {

    private ExceptionUtil() {
    }

    public static String getStackTrace(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** The messages of the operation's errors and validations, one a line. */
    public static String getErrorInfoDetails(List<? extends IOperateInfo> infos) {
        StringBuilder text = new StringBuilder();
        if (infos != null) {
            for (IOperateInfo info : infos) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(info.getMessage());
            }
        }
        return text.toString();
    }
}
