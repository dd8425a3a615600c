package common.util;

/**
 * Mail settings bean "mailPropertiesBean"; ApplicationUtil.getFrom reads its sender.
 */
public class MailPropertiesBean {

    private String from;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
