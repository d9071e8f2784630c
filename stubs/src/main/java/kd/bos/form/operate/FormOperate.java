// Stand-in for the form platform: an operation of a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
