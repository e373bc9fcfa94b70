/*
 * Callback for title bar clicks, receiving the clicked position as a string.
 */
package obbetra.fpuemclgs.dataprovider;

public interface TitleBarClickListener {

    void onTitleBarClickListener(String position);
}
