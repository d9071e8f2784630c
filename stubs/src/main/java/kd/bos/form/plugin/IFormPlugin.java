// Stand-in for the form platform: a plugin of a form (what CloseCallBack and ConfirmCallBackListener call back).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
