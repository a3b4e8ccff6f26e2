// Stand-in for the host platform's listener of toolbar item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void itemClick(ItemClickEvent event) {
    }

    default void beforeItemClick(BeforeItemClickEvent event) {
    }
}
