/*
 * Runs the app's home screen: a header card for the account selection, a list of reorderable
 * summary cards and the click handlers for the toolbar and floating buttons of ActivityMain.
 * Account choices are saved in two places that must agree: per-account selection in the Database,
 * and the mode (one, several or all accounts) under "account_selection" in SharedPreferences. Most
 * dialogs end by calling setAccount or adapterCardViews.update(), which redraw the header and
 * cards from what is stored. onCreateView also offers a backup restore when stored movements are
 * empty and schedules a one-time date repair; onResume rebinds the floating buttons and may start
 * a tour.
 */
package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAdIOS;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.activities.ActivityMain;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.adapters.AdapterCardViews;
import mic.app.gastosdiarios.adapters.AdapterCardsConfig;
import mic.app.gastosdiarios.adapters.AdapterImageText;
import mic.app.gastosdiarios.adapters.recyclerview.ItemTouchCallback;
import mic.app.gastosdiarios.adapters.recyclerview.OnStartDragListener;
import mic.app.gastosdiarios.files.BackupManager;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.models.ModelCardview;
import mic.app.gastosdiarios.models.ModelFileBackup;
import mic.app.gastosdiarios.models.ModelImageText;
import mic.app.gastosdiarios.server.ServerStats;
import mic.app.gastosdiarios.taptargetview.TapTarget;
import mic.app.gastosdiarios.taptargetview.TapTargetView;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.FixTimeAndDateIdx;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentHome extends Fragment implements OnStartDragListener {

    // Variables globales
    private static final int LAST_FRAGMENT = 3, SELECTION_ONE_ACCOUNT = 1, SELECTION_MULTIPLE = 2, SELECTION_ALL_ACCOUNTS = 3, FRAGMENT_ADD_INCOME = 0, FRAGMENT_ADD_EXPENSE = 1, FRAGMENT_TRANSFER = 2;
    /**
     * Shared by the account popup, multi-selection and backup dialogs; the card-settings, period
     * and reset dialogs build their own CustomDialog instead.
     */
    private CustomDialog customDialog;
    private SharedPreferences preferences;
    /**
     * Holds account selections, card names and order, and movements; every refresh of the header
     * or cards reads it again.
     */
    private Database database;
    private Function func;
    protected RecyclerView recyclerView;
    private AdapterCardViews adapterCardViews;
    /**
     * Kept as a field so onStartDrag can start a drag on the same helper that is attached to
     * recyclerView.
     */
    private ItemTouchHelper mItemTouchHelper;
    // Variables de widgets
    private String selectedAccount;
    private TextView textSelectedAccount;
    private RelativeLayout layoutMyBanner;
    private Context context;
    private Activity activity;

    /*
    Método onAttach()
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity; this reference is later used to start
        // activities and set their transitions.
        this.activity = (Activity) context;
        this.context = context;
    }

    /*
    Método onCreateView
    Este fragment contiene la vista principal de la aplicación.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps this fragment instance across configuration changes, so fields such as the
        // database and adapters live on with it.
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        /*
        Instancia de variables globales
         */
        customDialog = new CustomDialog(context);
        func = new Function(context);
        database = new Database(context);
        Theme colors = new Theme(context, view);
        preferences = func.getSharedPreferences();
        // Read before the header views exist, then shown through updateTextAccount once
        // textSelectedAccount has been found.
        selectedAccount = func.getSelectedAccounts(database);

        /*
        Establecer color de fondo
         */
        colors.setRelativeLayoutMain(R.id.relativeLayoutMain);

        /*
        Ad de IOS
         */
        layoutMyBanner = view.findViewById(R.id.layoutMyBanner);
        layoutMyBanner.setOnClickListener(v -> onAdIOSClick(v));

        ImageButton imageCloseBanner = view.findViewById(R.id.imageCloseBanner);
        imageCloseBanner.setOnClickListener(v -> onCloseBannerClick(v));

        /*
        Establecer las vistas principales
         */
        CardView cardCurrentAccount = view.findViewById(R.id.cardCurrentAccount);
        int cardviewBackground = colors.getCardviewBackgroundColor();
        cardCurrentAccount.setCardBackgroundColor(cardviewBackground);
        cardCurrentAccount.setOnClickListener(v -> onAccountsClick(v));

        textSelectedAccount = cardCurrentAccount.findViewById(R.id.textCurrentAccount);
        int cardviewText = colors.getCardviewTextColor();
        textSelectedAccount.setTextColor(cardviewText);

        // Must come after textSelectedAccount is assigned, because updateTextAccount writes
        // straight into that view.
        updateTextAccount(selectedAccount);

        /*
        Establecer el Adapter e iniciar el RecyclerView
         */
        adapterCardViews = new AdapterCardViews(context, database, func);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapterCardViews);
        // The card list keeps a fixed size, and cards change place only through the drag helper
        // set up below.
        recyclerView.setHasFixedSize(true);

        /*
        Inicializar intercambio de cardviews
         */
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchCallback(adapterCardViews));
        // ItemTouchCallback wraps the same adapter, so dragging a card reorders the adapter's own
        // list.
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        /*
        Establecer los listener de las action buttons del Toolbar en la actividad principal
         */
        ActivityMain.actionButtonDate.setOnClickListener(v -> onDateClick(v));
        ActivityMain.actionButtonConfig.setOnClickListener(v -> onConfigClick(v));

        /*
        Funcionalidades especiales
         */
        recoverBackupsOnDevice();

        // Ejecutar la tarea de ajustar las fechas con el campo time y date
        boolean fixTimeAndDate = preferences.getBoolean("fix_time_date_idx", true);
        if (fixTimeAndDate) {
            new Handler().postDelayed(() -> runFixTimeAndDateIdx(), 2000);
            preferences.edit().putBoolean("fix_time_date_idx", false).apply();
        }

        return view;
    }

    /*
    Método onResume
     */
    @Override
    public void onResume() {
        super.onResume();

        // Cards are rebuilt on every resume, so records added in ActivityAddRecords show up on
        // return.
        adapterCardViews.update();
        new SetAnalytics(context);

        /*
        Check if cancel Ad
         */
        boolean cancelAd = preferences.getBoolean("cancel_ios_ad", false);
        // Once the banner is closed, it is hidden again on each resume; while the flag is false,
        // visibility is left as it is.
        if (cancelAd) layoutMyBanner.setVisibility(View.GONE);

        /*
        Floating action button (single mode)
         */
        int floatingButton = preferences.getInt("floating_button", 1);
        if (floatingButton == 1) {
            ActivityMain.floatingActionButton.setOnClickListener(v -> onAddRecordClick(v));
        }

        /*
        Float action buttons (multiple mode)
         */
        if (floatingButton == 2) {
            ActivityMain.buttonAddIncome.setOnClickListener(v -> onAddIncomeClick(v));
            ActivityMain.buttonAddExpense.setOnClickListener(v -> onAddExpenseClick(v));
            ActivityMain.buttonTransfer.setOnClickListener(v -> onTransferClick(v));
        }

        /*
        Establecer el tutor o tour
         */
        startTourAddExpense();

    }

    private void onAddIncomeClick(View view) {
        // Each handler closes the floating menu first so it is not left open behind the new
        // activity.
        ActivityMain.actionMenu.close(true);
        changeActivity(FRAGMENT_ADD_INCOME);
    }

    private void onAddExpenseClick(View view) {
        ActivityMain.actionMenu.close(true);
        changeActivity(FRAGMENT_ADD_EXPENSE);
    }

    private void onTransferClick(View view) {
        ActivityMain.actionMenu.close(true);
        changeActivity(FRAGMENT_TRANSFER);
    }

    private void onAddRecordClick(View view) {
        ActivityMain.actionMenu.close(true);
        // LAST_FRAGMENT leaves "pager_index" as it was, so the add screen gets whichever page was
        // stored last.
        changeActivity(LAST_FRAGMENT);
    }

    /*
    Método updateCardNames
    Establece el nombre de las tarjetas en la base de datos
     */
    private void updateCardNames(ArrayList<ModelCardview> arrayList) {
        // Writes each card's title, passed through func.getstr, to the database under that card's
        // id; an empty list writes nothing.
        if (!arrayList.isEmpty()) {
            for (int i = 0; i < arrayList.size(); i++) {
                int idCard = arrayList.get(i).getIdCard();
                String title = func.getstr(arrayList.get(i).getTitle());
                database.setCardviewName(idCard, title);
            }
        }
    }

    /*
    Método updateTextAccount
    Establece el texto de la cuenta seleccionada
     */
    private void updateTextAccount(String selectedAccount) {

        // Comprobar la longitud de la cadena pra recortarlo
        String newAccount;
        // Names at or above the limit are cut and "..." is added: with a limit of 10, "Savings
        // account" (15 chars) becomes "Savings ac...", and a name of exactly 10 chars also gets
        // "...".
        if (selectedAccount.length() >= func.getMaxLength()) {
            newAccount = selectedAccount.substring(0, func.getMaxLength()) + "...";
            textSelectedAccount.setText(newAccount);
        } else {
            textSelectedAccount.setText(selectedAccount);
        }

        int iAccount = database.getAccountIcon(selectedAccount);
        int accountSelection = getAccountSelection();
        // A single account shows its own icon on the left; multiple and all-accounts modes show
        // the generic cards icon. The down arrow always sits on the right.
        if (accountSelection != SELECTION_ONE_ACCOUNT) iAccount = R.drawable.acc_cards;
        int iArrow = R.drawable.down_simple;
        textSelectedAccount.setCompoundDrawablesWithIntrinsicBounds(iAccount, 0, iArrow, 0);

    }

    /*
    Método changeActivity
    Intent para abrir un activity nuevo
     */
    private void changeActivity(int newPagerIndex) {

        // Skips the launch if the fragment is detached, for example when a delayed tour callback
        // fires late.
        if (activity != null && isAdded()) {
            Class c = null;
            switch (newPagerIndex) {
                case FRAGMENT_ADD_INCOME:
                case FRAGMENT_ADD_EXPENSE:
                case FRAGMENT_TRANSFER:
                    // The three explicit pages are saved so ActivityAddRecords can open on the
                    // tapped tab; all four cases open the same activity.
                    preferences.edit().putInt("pager_index", newPagerIndex).apply();
                    c = ActivityAddRecords.class;
                    break;
                case LAST_FRAGMENT:
                    c = ActivityAddRecords.class;
                    break;
            }

            Intent intent = new Intent(activity, c);
            startActivity(intent);
            // The transition override must follow startActivity to apply to this launch.
            activity.overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        }
    }

    /*
    Método startTourAddExpense
    Tutorial de la parte central
     */
    private void startTourAddExpense() {
        // The flag is raised by the last intro page under this same key, so the tour runs only
        // after the intro has been completed.
        boolean startTour = preferences.getBoolean("tour_add_expense", false);

        if (startTour) {
            // Establecer en preferencias el FAB
            preferences.edit().putInt("pager_index", FRAGMENT_ADD_EXPENSE).apply();
            preferences.edit().putInt("floating_button", 1).apply();

            TapTargetView.Listener listener = new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    Log.i("APP_TOUR", "Continue tour...");
                    // On a tap the flag stays true and the expense screen opens; only a dismissal
                    // clears it in this class, so until then the tour shows again on each resume.
                    preferences.edit().putBoolean("tour_add_expense", true).apply();
                    changeActivity(FRAGMENT_ADD_EXPENSE);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                    Log.i("APP_TOUR", "Finish tour!");
                    preferences.edit().putBoolean("tour_add_expense", false).apply();
                }

            };

            String tourTitle = func.getstr(R.string.tutor_add_expenses_title_01);
            String tourText = func.getstr(R.string.tutor_add_expenses_text_01);

            TapTargetView.showFor(activity, TapTarget.forView(ActivityMain
                            .floatingActionButton, tourTitle, tourText).outerCircleColor(R.color.tourBackground)
                            .targetCircleColor(R.color.tourCircle).textColor(R.color.tourTextColor)
                            .cancelable(true).drawShadow(true).tintTarget(false),
                    listener);

        }

    }

    /*
    Método dialogMultiSelection
    Dialogo para elegir multiples cuentas
     */
    private void dialogMultiSelection() {
        // Each tap toggles an account in the database and in its list model at once, so choices
        // persist even before OK is pressed.
        final List<ModelAccounts> list = database.getListRowAccounts(false, false);

        // Iniciar en dialogo y listview
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_list_accounts, true);
        ListView listviewAccounts = customDialog.setListViewDialog(R.id.listView);

        /*
        Instancia del array adapter que se usara tanto para llenar el spinner como el multi selection list
         */
        final AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, func.isTablet(), list);

        /*
        Dialogo multi selección
         */
        dialog.setCancelable(false);
        listviewAccounts.setAdapter(adapter);
        listviewAccounts.setOnItemClickListener((parent, view, position, id) -> {
            ModelAccounts modelAccounts = list.get(position);
            String account = modelAccounts.getAccount();
            boolean selected = modelAccounts.isSelected();

            if (selected) {
                database.unSelectAccount(account);
                modelAccounts.setSelected(false);
            } else {
                database.selectAccount(account);
                modelAccounts.setSelected(true);
            }

            // Writes the changed model back into its slot and redraws the list so the check mark
            // follows the new state.
            list.set(position, modelAccounts);
            adapter.notifyDataSetChanged();
        });

        /*
        Presionar boton ok para aceptar los cambios
         */
        customDialog.setButtonDialog(R.id.buttonOk).setOnClickListener(view -> {
            confirmMultiSelection(dialog, view);
        });

    }

    private void confirmMultiSelection(Dialog dialog, View view) {
        // Reads the selection from the database, not the list, so it sees exactly what the toggles
        // stored.
        List<String> list = database.getListSelectedAccounts();
        // Si la lista esta vacia, mostrar un aviso al usuario
        if (list.isEmpty()) {
            // With no account selected, a warning is shown and the selection dialog stays open.
            customDialog.createDialog(R.string.message_attention_37, "", R.layout.dialog_attention);
        } else {
            // Si se selecciona una sola podria regresar al modo normal de una cuenta
            if (list.size() == 1) {
                // Exactly one chosen account turns the mode back into single-account, so the
                // header shows that account's icon.
                saveAccountSelection(SELECTION_ONE_ACCOUNT);
            }
            // An empty name keeps the stored selection and only refreshes the header and cards.
            setAccount("");
            dialog.dismiss();
        }
    }

    /*
    Método dialogChooseDate
    Menu spinner para cambiar el periodo del reporte
     */
    private void dialogChooseDate(View anchorView) {
        if (ActivityMain.actionMenu.isOpen())
            ActivityMain.actionMenu.close(true);

        String[] periodNames = context.getResources().getStringArray(R.array.reports_02);

        List<ModelImageText> listDates = new ArrayList<>();
        // Keeps index 0 and indexes 3 onward of the period array, skipping 1 and 2; with six
        // names, list positions 0, 1, 2, 3 hold array entries 0, 3, 4, 5.
        for (int i = 0; i < periodNames.length; i++) {
            if (i == 0) {
                listDates.add(new ModelImageText(periodNames[i], 0));
            }
            if (i >= 3) {
                listDates.add(new ModelImageText(periodNames[i], 0));
            }
        }

        // Establecer imagen al elemento seleccionado
        int position = preferences.getInt("views_period", 3);
        listDates.get(position).setChecked(true);

        // Instancia del dialogo
        CustomDialog customDialog = new CustomDialog(context);
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);

        // Establecer el adapter
        AdapterImageText adapter = new AdapterImageText(context, func.isTablet(), listDates, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, itemPosition, id) -> {
            onPeriodItemClick(popupWindow, parent, view, itemPosition, id);
        });
        popupWindow.setContentView(listView);

        // Show anchored to button
        View contentView = popupWindow.getContentView();
        // Right-aligns the popup with the anchor: a 1080 px toolbar and a 400 px wide list give an
        // x offset of 680.
        int offsetX = anchorView.getWidth() - contentView.getMeasuredWidth();
        popupWindow.showAsDropDown(anchorView, offsetX, 0);

    }

    private void onPeriodItemClick(PopupWindow popupWindow, AdapterView<?> parent, View view, int position, long id) {
        // Saves the tapped position in the filtered list, the same numbering that dialogChooseDate
        // reads back to mark the checked row.
        preferences.edit().putInt("views_period", position).apply();
        adapterCardViews.update();
        popupWindow.dismiss();
    }

    /*
    Método dialogCardviewControl
    Dialogo para ajustar las cards a mostrar
     */
    private void dialogCardviewControl() {
        /*
        Obtener arraylist para checar los estados de las tarjetas y actualizar los nombres
         */
        ArrayList<ModelCardview> arrayCardview = adapterCardViews.getArrayList();
        // Stores the current card titles in the database before AdapterCardsConfig, which is given
        // the database, is built.
        updateCardNames(arrayCardview);

        // Instancia del dialogo
        CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_cardview_control, true);
        RecyclerView recyclerView = customDialog.setRecyclerViewDialog(R.id.recyclerView);

        // Asignar el adapter
        AdapterCardsConfig adapter = new AdapterCardsConfig(context, database, func, ActivityMain.iconFactory);
        recyclerView.setAdapter(adapter);

        /*
        Botones para resetear el orden y cerrar el dialogo
         */
        customDialog.setButtonDialog(R.id.buttonReset).setOnClickListener(view ->
                onButtonResetClick(dialog, view));

        customDialog.setButtonDialog(R.id.buttonClose).setOnClickListener(view -> {
            onButtonCloseClick(dialog, view);
        });

    }

    private void onButtonCloseClick(Dialog dialog, View view) {
        dialog.dismiss();
        // Rebuilds the cards after closing, so changes made in the settings list take effect.
        adapterCardViews.update();
    }

    private void onButtonResetClick(Dialog dialog, View view) {
        // Only opens the confirmation; the reset itself happens in confirmResetCardviews, after
        // this settings dialog is already closed.
        resetCardviews();
        dialog.dismiss();
    }

    private void saveAccountSelection(int value) {
        // Obtener preferencias
        preferences.edit().putInt("account_selection", value).apply();
    }

    private int getAccountSelection() {
        // With nothing stored, the mode counts as a single account.
        return preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
    }

    /*
    Método setAccount
    Establecer la cuenta seleccionada
     */
    private void setAccount(String newAccount) {
        //Seleccionar solo una cuenta
        if (!newAccount.isEmpty()) {
            // A non-empty name makes that account the only one selected; an empty name leaves the
            // database selection untouched.
            database.unSelectAllAccounts();
            database.selectAccount(newAccount);
        }

        //Obtener la o las cuentas que se seleccionaron
        selectedAccount = func.getSelectedAccounts(database);
        updateTextAccount(selectedAccount);
        //actualizar los views
        adapterCardViews.update();
    }

    /*
    Método showPopupAccounts
    Mostrar las cuentas para seleccionar una en especial
     */
    private void showPopupAccounts(View anchorView) {
        List<ModelAccounts> listAccounts = func.getListRowAccounts(database);

        /*
        Si esta seleccionada la opción de todas las cuentas, seleccionar el ultima fila
         */
        if (getAccountSelection() == SELECTION_ALL_ACCOUNTS && !listAccounts.isEmpty()) {
            ModelAccounts modelAccounts;
            for (int i = 0; i < listAccounts.size(); i++) {
                modelAccounts = listAccounts.get(i);
                if (modelAccounts.getAccount().equals(func.getstr(R.string.account_all))) {
                    modelAccounts.setSelected(true);
                } else {
                    modelAccounts.setSelected(false);
                }
            }
        }

        // Instancia del popup
        PopupWindow popupWindow = customDialog.buildPopupWindow(anchorView);
        ListView listView = new ListView(context);

        // Establecer el adapter
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, func.isTablet(),
                listAccounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onAccountPopupItemClick(popupWindow, listAccounts, parent, view, position, id);
        });

        // Mostrar PopupWindow
        customDialog.displayPopup(popupWindow, anchorView, listView);

    }

    private void onAccountPopupItemClick(PopupWindow popupWindow, List<ModelAccounts> listAccounts, AdapterView<?> parent, View view, int position, long id) {
        popupWindow.dismiss();

        // The last row means all accounts, the row before it opens the multi-selection dialog, and
        // every other row is one account; with five rows, 4 is all, 3 is multiple and 0 to 2 are
        // accounts.
        if (position == listAccounts.size() - 1) {
            saveAccountSelection(SELECTION_ALL_ACCOUNTS);
            //La ultima fila selecciona todas las cuentas
            database.selectAllAccounts();
            setAccount("");
        } else if (position == listAccounts.size() - 2) {
            // The multiple mode is saved before the user confirms, and confirmMultiSelection may
            // lower it to single.
            saveAccountSelection(SELECTION_MULTIPLE);
            dialogMultiSelection();
        } else {
            saveAccountSelection(SELECTION_ONE_ACCOUNT);
            String selection = listAccounts.get(position).getAccount();
            setAccount(selection);
        }

    }

    /*
    Método resetCardviews
    Dialogo para resetear las cardviews
     */
    private void resetCardviews() {
        // Instancia del dialog
        final CustomDialog customDialog = new CustomDialog(context);
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // Establecer el texto del mensaje
        textBody.setText(R.string.message_question_restart_views);

        // Establecer listeners a los botones
        buttonOk.setOnClickListener(view -> confirmResetCardviews(dialog, view));

        buttonCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });

    }

    private void confirmResetCardviews(Dialog dialog, View view) {
        Toast.makeText(context, R.string.message_restarted_views,
                Toast.LENGTH_LONG).show();
        // Clears the card table and recreates its default rows, dropping any custom order and
        // names, then redraws the list.
        database.resetTable("table_cardviews");
        database.createCardviews();
        adapterCardViews.update();
        dialog.dismiss();
    }

    private void recoverBackupsOnDevice() {
        /*
        Obtener la lista de respaldos
         */
        boolean showRecoverData = preferences.getBoolean("show_recover_data", true);
        if (showRecoverData) {
            final BackupManager backupManager = new BackupManager(context);
            final List<ModelFileBackup> list = backupManager.createListBackups(false);
            if (!list.isEmpty()) {
                final boolean tableEmpty = database.isTableEmpty("table_movements");
                /*
                Mostramos el dialog
                 */
                if (tableEmpty) {

                    // Instancia del dialog
                    final Dialog dialog = customDialog.buildDialog(R.layout.dialog_recover_data, true);
                    Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
                    Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
                    customDialog.setCheckBoxDialog(R.id.checkDontShow).setOnCheckedChangeListener((buttonView, isChecked) -> {
                        onDontShowCheckChanged(buttonView, isChecked);
                    });

                    // Establecer listener a los botones
                    buttonOk.setOnClickListener(view -> restoreSelectedBackup(list, backupManager, dialog, view));

                    buttonCancel.setOnClickListener(view -> {
                        dialog.dismiss();
                    });
                }

            }

        }

    }

    private void onDontShowCheckChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the box turns the offer off for good; unchecking it in the same dialog does not
        // turn it back on.
        if (isChecked) preferences.edit().putBoolean("show_recover_data", false).apply();
    }

    private void restoreSelectedBackup(List<ModelFileBackup> list, BackupManager backupManager, Dialog dialog, View view) {
        // This restores the first backup in the list. The list is non-empty here, because the
        // dialog is only built when it is.
        if (backupManager.restoreBackup(list.get(0).getFileName())) {
            func.toast(R.string.message_information_02);
            // Cards refresh only on a successful restore; on failure no message is shown, but the
            // dialog still closes.
            adapterCardViews.update();
        }
        dialog.dismiss();
    }

    /*
    Método runFixTimeAndDateIdx
    Pone fecha y hora a todo los movimientos a través del idx
     */
    private void runFixTimeAndDateIdx() {
        // Started only from the delayed post in onCreateView, once for each time the flag is found
        // set.
        new FixTimeAndDateIdx(context).execute();
    }

    /*
    Boton de configuración de las vistas
     */
    private void onConfigClick(View view) {
        dialogCardviewControl();
    }

    /*
    Boton de fecha
     */
    private void onDateClick(View view) {
        // The period popup and the accounts popup both hang from the toolbar, not from the clicked
        // view.
        dialogChooseDate(ActivityMain.toolbar);
    }

    /*
    Seleccion de cuentas
     */
    private void onAccountsClick(View view) {
        showPopupAccounts(ActivityMain.toolbar);
    }

    /*
    Boton para cerrar el banner de IOS
     */
    private void onCloseBannerClick(View view) {
        layoutMyBanner.setVisibility(View.GONE);
        // Saving the flag keeps the banner hidden in later onResume calls.
        preferences.edit().putBoolean("cancel_ios_ad", true).apply();
        //Registrar la estadística de cancelación
        new ServerStats(context).insertStatAndCancel();
    }

    /*
    Abrir el anuncio de la aplicación IOS
     */
    private void onAdIOSClick(View view) {
        startActivity(new Intent(activity, ActivityAdIOS.class));
        activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Lets a card's own handle start a drag through the helper attached in onCreateView.
        mItemTouchHelper.startDrag(viewHolder);
    }

}
