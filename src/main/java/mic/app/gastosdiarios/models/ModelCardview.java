/*
 * Describes one home-screen card by id, position number and visibility, and maps the id to the
 * string resource of its name.
 */
package mic.app.gastosdiarios.models;

import mic.app.gastosdiarios.R;

/**
 * One card of the home screen. The id is the id_card of table_cardviews and the view type of the
 * card; the title is the card's name, looked up from the id.
 */
public class ModelCardview {
    private final int idCard;
    private final int number;
    private final boolean visible;

    public ModelCardview(int idCard, int number, boolean visible) {
        this.idCard = idCard;
        this.number = number;
        this.visible = visible;
    }

    public int getIdCard() {
        return idCard;
    }

    public boolean isVisible() {
        return visible;
    }

    // String resource with the card's name; the ids are the CARD_ constants of AdapterCardViews
    public int getTitle() {
        // Ids 0 to 8 each have their own name, and any other id, such as 9 or -1, gets
        // card_name_empty. For example, idCard 4 returns R.string.card_name_summary_by_category.
        switch (idCard) {
            case 0:
                return R.string.card_flow_recent_days;
            case 1:
                return R.string.card_name_balance;
            case 2:
                return R.string.card_name_balance_remainings;
            case 3:
                return R.string.card_last_ten_records;
            case 4:
                return R.string.card_name_summary_by_category;
            case 5:
                return R.string.card_name_chart_pie;
            case 6:
                return R.string.card_name_buttons_01;
            case 7:
                return R.string.card_name_buttons_02;
            case 8:
                return R.string.card_name_buttons_03;
            default:
                return R.string.card_name_empty;
        }
    }
}
