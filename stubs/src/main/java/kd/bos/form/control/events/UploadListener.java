// Stand-in for the form platform: listener of file uploads on a button.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent e);
}
