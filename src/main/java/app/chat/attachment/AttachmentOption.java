package app.chat.attachment;

/**
 * One entry of the attachment option grid: its id, icon and label.
 */
public class AttachmentOption {
    public final int id;
    public final int iconRes;
    public final int labelRes;

    public AttachmentOption(int id, int iconRes, int labelRes) {
        this.id = id;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
    }
}
