/*
 * Lists the free category and account icons and the purchasable icon packs, and turns an icon name
 * stored in the database into a drawable id by looking it up by name at runtime. Pack icons are
 * offered only for packs whose SKU preference is true. Each such pack adds PACK_SIZE icons whose
 * names are derived from its SKU. Name lookup tries the prefixed drawable first, then the bare
 * name, then a default drawable, so free, pack and unknown names all resolve to an id that can be
 * shown.
 */
package mic.app.gastosdiarios.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.models.ModelIcon;
import mic.app.gastosdiarios.models.ModelIconStore;
import mic.app.gastosdiarios.models.Section;

/**
 * Icons of categories and accounts. The database keeps an icon by name: a free category icon
 * "symbol_NN" is the drawable "cat_symbol_NN", a free account icon "name" is "acc_name", and the
 * icons of the packs are drawables of their own name. A pack is purchased when the preference
 * named by its SKU is true (written by RequestPurchasedIcons).
 */
public class IconFactory {

    private static final String[] CATEGORY_ICONS = {"symbol_01", "symbol_02", "symbol_03", "symbol_04",
            "symbol_05", "symbol_06", "symbol_07", "symbol_08", "symbol_09", "symbol_10"};
    private static final String[] ACCOUNT_ICONS = {"cash", "bank", "cards", "savings"};
    private static final String[] PACK_SKUS = {"icon_pack_01", "icon_pack_02"};
    private static final int[] PACK_TITLES = {R.string.icon_pack_01, R.string.icon_pack_02};
    private static final int[] PACK_IMAGES = {R.drawable.icon_pack_01, R.drawable.icon_pack_02};
    /**
     * Pack icon names are built as SKU + "_0" + n, so this count must stay at 9 or below; n = 4
     * gives "icon_pack_01_04".
     */
    private static final int PACK_SIZE = 4;

    private final Context context;
    private final SharedPreferences preferences;

    public IconFactory(Context context) {
        this.context = context;
        this.preferences = new Function(context).getSharedPreferences();
    }

    public List<ModelIconStore> getListIconPack() {
        List<ModelIconStore> list = new ArrayList<>();
        for (int i = 0; i < PACK_SKUS.length; i++) {
            ModelIconStore pack = new ModelIconStore(PACK_SKUS[i], context.getString(PACK_TITLES[i]), PACK_IMAGES[i]);
            // A pack whose preference was never written counts as not purchased.
            pack.setPurchased(preferences.getBoolean(PACK_SKUS[i], false));
            list.add(pack);
        }
        return list;
    }

    public List<Section> getSectionsFromPurchasedPacks() {
        List<Section> sections = new ArrayList<>();
        for (ModelIconStore pack : getListIconPack()) {
            // Unpurchased packs add no section, so with no purchases the result is an empty list.
            if (!pack.isPurchased()) continue;
            List<ModelIcon> icons = new ArrayList<>();
            for (int n = 1; n <= PACK_SIZE; n++) {
                String name = pack.getSku() + "_0" + n;
                // A name with no matching drawable gets id 0 here rather than a fallback, unlike
                // the category and account lookups.
                icons.add(new ModelIcon(name, drawable(name)));
            }
            sections.add(new Section(pack.getTitle(), icons));
        }
        return sections;
    }

    public List<ModelIcon> getListCategoryModel() {
        List<ModelIcon> list = new ArrayList<>();
        for (String name : CATEGORY_ICONS) list.add(new ModelIcon(name, getCategoryResource(name)));
        return list;
    }

    public List<ModelIcon> getListAccountModel() {
        List<ModelIcon> list = new ArrayList<>();
        for (String name : ACCOUNT_ICONS) list.add(new ModelIcon(name, getAccountResource(name)));
        return list;
    }

    public int getCategoryResource(String iconName) {
        return resource("cat_", iconName, R.drawable.category_empty);
    }

    public int getAccountResource(String iconName) {
        return resource("acc_", iconName, R.drawable.acc_cash);
    }

    private int resource(String prefix, String iconName, int empty) {
        // Null or empty names give the default drawable. "symbol_03" finds "cat_symbol_03". If no
        // prefixed drawable exists, as with a pack icon name, the bare name is tried. A name found
        // by neither falls back to the default.
        if (iconName == null || iconName.isEmpty()) return empty;
        int resource = drawable(prefix + iconName);
        if (resource == 0) resource = drawable(iconName);
        return resource == 0 ? empty : resource;
    }

    private int drawable(String name) {
        // getIdentifier returns 0 when no drawable of that name exists in the app package; the
        // lookup runs by name on every call.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
