// Stand-in for the form platform: the operation the host runs on bills and lists (listeners see the bill a list opens).
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;

public class DefaultBillFormOperate extends FormOperate {
    private final List<BeforeShowBillListener> beforeShowBillListeners = new ArrayList<>();

    public DefaultBillFormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    public void addBeforeShowBillListener(BeforeShowBillListener listener) {
        beforeShowBillListeners.add(listener);
    }

    public List<BeforeShowBillListener> getBeforeShowBillListeners() {
        return beforeShowBillListeners;
    }
}
