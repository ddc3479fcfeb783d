package mic.app.gastosdiarios.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.List;
import java.util.Objects;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.activities.ActivityAddRecords;
import mic.app.gastosdiarios.adapters.AdapterAccountsSelection;
import mic.app.gastosdiarios.dialogfragments.DialogFragmentCalculator;
import mic.app.gastosdiarios.dialogfragments.DialogFragmentCalendar;
import mic.app.gastosdiarios.dialogfragments.datetime.time.RadialPickerLayout;
import mic.app.gastosdiarios.dialogfragments.datetime.time.TimePickerDialog;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.google.SetAnalytics;
import mic.app.gastosdiarios.models.ModelAccounts;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Function;
import mic.app.gastosdiarios.utils.NetworkState;
import mic.app.gastosdiarios.utils.RequestExchange;
import mic.app.gastosdiarios.utils.Theme;

/*
 * Transferências internas.
 * Transferências entre contas: O usuário pode transferir dinheiro de uma conta para outra.
 */
public class FragmentTransfer extends Fragment {

    /**
     * The class keeps a source and a target account, an amount and a date and time. Saving writes
     * a "-" movement on the source account and a "+" movement on the target account.
     */
    private final static String TAG = "FRAGMENT_TRANSFER";
    /**
     * This is cleared on the first onCreateView. With setRetainInstance(true) the fragment
     * survives view recreation, so later views keep the date and time the user picked instead of
     * reloading the current ones.
     */
    private boolean isFirstOpen = true;
    private SetAnalytics analytics;
    private Database database;
    private CustomDialog customDialog;
    private Theme theme;
    private Function func;
    private SharedPreferences preferences;
    private Activity activity;
    private Context context;
    private CardView cardView;
    private RelativeLayout layoutAmount, layoutSource, layoutTarget;
    private ImageView imageSource, imageTarget;
    private EditText editAmount, editDetail;
    private TextView spinnerSource, spinnerTarget, textDate, textTime;
    private String sourceAccount, targetAccount;
    private String currentDate;
    private int sourceIcon, targetIcon, hour, minute, amPm;
    /**
     * Set true when a save starts and cleared only by resetViews, after the save animation.
     * Repeated clicks in between are ignored.
     */
    private boolean isSaving = false;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an Activity; onCreateView also requires it to be ActivityAddRecords, or
        // the cast throws ClassCastException.
        this.activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRetainInstance(true);
        View view = inflater.inflate(R.layout.fragment_transfer, container, false);
        // Objetos.
        database = new Database(context);
        customDialog = new CustomDialog(context);
        func = new Function(context);
        theme = new Theme(context, view);
        preferences = func.getSharedPreferences();
        // Layout principal.
        theme.setLayoutMain(R.id.layoutMain);
        cardView = theme.setCardView(R.id.cardView);
        // Layout.
        layoutAmount = view.findViewById(R.id.layoutAmount);
        layoutSource = view.findViewById(R.id.layoutSource);
        layoutTarget = view.findViewById(R.id.layoutTarget);
        // Imagens
        ImageView imageCalculator = theme.setImageView(R.id.imageCalculator);
        imageSource = view.findViewById(R.id.imageSource);
        imageTarget = view.findViewById(R.id.imageTarget);
        // Edit text.
        editAmount = theme.setEditText(R.id.editAmount);
        editDetail = theme.setEditText(R.id.editDetail);
        // Spinner.
        spinnerSource = theme.setSpinner(R.id.spinnerSource);
        spinnerTarget = theme.setSpinner(R.id.spinnerTarget);
        textDate = theme.setSpinner(R.id.textDate);
        textTime = theme.setSpinner(R.id.textTime);
        // Obtém a data e hora atual.
        if (isFirstOpen) {
            Log.i(TAG, "FragmentTransfer(): " + isFirstOpen);
            isFirstOpen = false;
            currentDate = func.getDate();
            hour = func.getHour();
            minute = func.getMinute();
            amPm = func.getAmPm();
        }
        // Restaura a origem e destino da transferência.
        if (sourceAccount != null) {
            setSourceAccount(sourceAccount, sourceIcon);
        } else {
            resetSourceAccount();
        }
        if (targetAccount != null) {
            setTargetAccount(targetAccount, targetIcon);
        } else {
            resetTargetAccount();
        }
        // Exibe a data.
        textDate.setText(func.getDateToDisplay(currentDate));
        // Exibe a hora.
        textTime.setText(func.getTimeToDisplay(func.getTime(hour, minute, amPm)));
        // Listener de cliques.
        // Abre o calculador.
        imageCalculator.setOnClickListener(this::onCalculatorClick);
        // Lista as contas de origem.
        spinnerSource.setOnClickListener(this::onSourceSpinnerClick);
        // Lista as contas de destino.
        spinnerTarget.setOnClickListener(this::onTargetSpinnerClick);
        // Abre o seletor de data.
        textDate.setOnClickListener(this::onDateClick);
        // Abre o seletor de hora.
        textTime.setOnClickListener(this::onTimeClick);
        // Salva a transferência.
        Button buttonSave = theme.setButtonSave(R.id.buttonSave);
        buttonSave.setOnClickListener(this::onSaveClick);
        // Permite que a activity salve a transferência.
        ((ActivityAddRecords) activity).setSaveTransfer(this::saveTransfer);
        // Visibilidade do botão de salvar.
        if (preferences.getInt("button_save", 1) == 0) {
            buttonSave.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics.
        analytics = new SetAnalytics(context);
        // Foca no valor.
        if (preferences.getInt("pager_index", 0) == 2) {
            editAmount.requestFocus();
        }
    }

    // Salva a transferência.
    private void saveTransfer() {
        // Evita o clique repetido durante a animação do botão.
        if (!isSaving) {
            // Textos exibidos por padrão.
            String hintSource = func.getstr(R.string.spinner_source);
            String hintTarget = func.getstr(R.string.spinner_target);
            // Informações passadas.
            String sourceAccount = spinnerSource.getText().toString();
            String targetAccount = spinnerTarget.getText().toString();
            String isoSourceCode = database.getISOCodeFromAccount(sourceAccount);
            String isoTargetCode = database.getISOCodeFromAccount(targetAccount);
            String sourceAmount = editAmount.getText().toString();
            String detail = editDetail.getText().toString();
            // The transfer note is appended to the user's detail, with a separating space only
            // when the detail is non-empty. "Rent" becomes "Rent (…)", and an empty detail becomes
            // "(…)".
            detail += (detail.isEmpty() ? "" : " ") + "(" + func.getstr(R.string.transfer) + " " + func.getstr(R.string.account_text_05) + " " + sourceAccount + " -> " + func.getstr(R.string.account_text_06) + " " + targetAccount + ")";
            // Valida os dados da transferência.
            boolean saveOk = true;
            // Valor vazio ou zero.
            if (sourceAmount.equals("") || sourceAmount.equals("0")) {
                startAnimationAmount();
                saveOk = false;
                // Conta de origem não selecionada.
            } else if (sourceAccount.equals(hintSource)) {
                startAnimationSource();
                saveOk = false;
                // Conta de destino não selecionada.
            } else if (targetAccount.equals(hintTarget)) {
                startAnimationTarget();
                saveOk = false;
                // Transferência feita para a mesma conta.
            } else if (sourceAccount.equals(targetAccount)) {
                startAnimationSameAccount();
                saveOk = false;
                // Valor inválido.
            } else if (func.isNotValidDouble(sourceAmount)) {
                String message = func.getstr(R.string.message_attention_46);
                customDialog.createDialog(R.string.message_attention_01, message, R.layout.dialog_attention);
                saveOk = false;
            }
            // Conta origem e destino inseridas e com moedas diferentes.
            if (saveOk && !sourceAccount.equals(hintSource) && !targetAccount.equals(hintTarget) && !isoSourceCode.equals(isoTargetCode)) {
                dialogCurrencyConverter(sourceAccount, targetAccount, sourceAmount, detail);
            } else if (saveOk) {
                String formattedAmount = func.getFormattedValue(sourceAmount);
                save(sourceAccount, targetAccount, formattedAmount, formattedAmount, detail);
            }
        }
    }

    // Salva a transferência.
    private void save(String sourceAccount, String targetAccount,
                         String targetAmount, String sourceAmount, String detail) {

        isSaving = true;

        // Nova transferência entre contas.
        analytics.setTracker("new_record", "transfer");

        // Formata as informações.
        String time = func.getTimeApp(textTime.getText().toString());

        // Salva a saída na conta de origem.
        database.writeMovement(0, sourceAccount, func.getstr(R.string.transfer), sourceAmount, "-",
                detail, currentDate, time, "", "", true, true);

        // Salva a entrada na conta de destino.
        database.writeMovement(0, targetAccount, func.getstr(R.string.transfer), targetAmount, "+",
                detail, currentDate, time, "", "", true, true);

        // Mensagem de confirmação.
        func.toast(R.string.message_toast_01);

        // Anima e reseta.
        startAnimationSave();
    }

    // Dialog para a conversão de valores entre as moedas das contas.
    private void dialogCurrencyConverter(String sourceAccount, String targetAccount, String sourceAmount, String detail) {

        // Códigos ISO-4217 correspondentes às contas.
        String isoSourceCode = database.getISOCodeFromAccount(sourceAccount);
        String isoTargetCode = database.getISOCodeFromAccount(targetAccount);

        // Importa a view.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_currency_converter, true);

        // Infos.
        TextView textInfo = customDialog.setTextDialog(R.id.textInfo);
        // Textos.
        TextView textSourceIsoCode = dialog.findViewById(R.id.textSourceIsoCode);
        TextView textTargetIsoCode = dialog.findViewById(R.id.textTargetIsoCode);
        // Imagem.
        ImageView imageLoading = dialog.findViewById(R.id.imageLoading);
        // Edit text
        EditText editSourceAmount = customDialog.setEditDialog(R.id.editSourceAmount);
        EditText editTargetAmount = customDialog.setEditDialog(R.id.editTargetAmount);

        // Verifica a internet.
        NetworkState networkState = new NetworkState(context);
        // Being offline only changes the info text. The rate request below is still started.
        if (!networkState.isOnline()) {
            textInfo.setText(R.string.message_attention_40);
        }

        // Atualiza os textos.
        textSourceIsoCode.setText(isoSourceCode);
        textTargetIsoCode.setText(isoTargetCode);

        // Texto com o valor obtido do edit text.
        editSourceAmount.setText(sourceAmount);

        // Botões.
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonClose);

        // Atualiza o status do botão de acordo com o texto presente no edit text.
        if (editTargetAmount.getText().toString().isEmpty()) {
            buttonOk.setEnabled(false);
        }

        // Adiciona um TextWatcher para que o botão seja atualizado de acordo com o edittext.
        editTargetAmount.addTextChangedListener(func.getWatcher(editTargetAmount, buttonOk));

        // Listener para a imagem.
        imageLoading.setOnClickListener(v -> requestExchangeRate(isoSourceCode, isoTargetCode, imageLoading, editSourceAmount, editTargetAmount, v));

        // Confirma com o valor convertido.
        buttonOk.setOnClickListener(v -> confirmTransfer(dialog, editTargetAmount, sourceAccount, targetAccount, sourceAmount, detail, v));

        // OnClickListener do botãoClose.
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

        // Inicia o request com a cotação.
        imageLoading.performClick();
    }

    // Confirma a transferência.
    public void confirmTransfer(Dialog dialog, EditText editTargetAmount, String sourceAccount, String targetAccount, String sourceAmount, String detail, View v) {
        dialog.dismiss();
        String targetAmount = editTargetAmount.getText().toString();
        save(sourceAccount, targetAccount, targetAmount, sourceAmount, detail);
    }

    // Efetua a requisição.
    public void requestExchangeRate(String isoSourceCode, String isoTargetCode, ImageView imageLoading, EditText editSourceAmount, EditText editTargetAmount, View v) {
        // Animação.
        Animation rotate = AnimationUtils.loadAnimation(context, R.anim.rotate);
        // Request.
        RequestExchange requestExchange = new RequestExchange(isoSourceCode, isoTargetCode);
        requestExchange.setImageLoading(imageLoading, rotate);
        requestExchange.setEditText(editSourceAmount, editTargetAmount, func);
        requestExchange.execute();
    }

    // Abre o calculador.
    private void onCalculatorClick(View v) {
        showDialogCalculator();
    }

    // Lista as contas de origem.
    private void onSourceSpinnerClick(View v) {
        showListAccounts(SOURCE_ACCOUNT);
    }

    // Lista as contas de destino.
    private void onTargetSpinnerClick(View v) {
        showListAccounts(TARGET_ACCOUNT);
    }

    // Obtém o valor da conta.
    private String getAccount(int sourceOrTarget) {
        String selection;
        if (sourceOrTarget == SOURCE_ACCOUNT) {
            // Conta de origem da transferência.
            selection = spinnerSource.getText().toString();
        } else {
            // Conta de destino da transferência.
            selection = spinnerTarget.getText().toString();
        }
        return selection;
    }

    // Abre o seletor de data.
    private void onDateClick(View v) {
        showDialogCalendar();
    }

    // Abre o seletor de hora.
    private void onTimeClick(View v) {
        showDialogTime();
    }

    // Salva a transação.
    private void onSaveClick(View v) {
        saveTransfer();
    }

    /**
     * Both durations are in milliseconds. The reset is posted 180 ms after the roll-out starts,
     * which matches its duration.
     */
    private static final int SHAKE_ANIMATION_DELAY = 1500;
    private static final int SAVE_ANIMATION_DELAY = 180;
    private static final int SOURCE_ACCOUNT = 0;
    private static final int TARGET_ACCOUNT = 1;

    // Retorno da classe DialogFragmentCalculator.
    private void setAmountFromCalculator(String amount) {
        // Atualiza o edit text com o valor.
        if (!amount.isEmpty()) {
            editAmount.setText(amount);
        }
    }

    // Retorno da classe DialogFragmentCalendar.
    private void setDateFromCalendar(String date) {
        // An empty result keeps the previous date.
        if (!date.isEmpty()) {
            currentDate = date;
            textDate.setText(func.getDateToDisplay(date));
        }
    }

    // Retorno da classe TimePicker.
    private void setTimeFromPicker(RadialPickerLayout view, int hour, int minute, int amPm) {
        this.hour = hour;
        this.minute = minute;
        // amPm is derived from hour rather than taken from the picker's amPm argument.
        this.amPm = func.getAmPm(hour);
        textTime.setText(func.getTimeToDisplay(func.getTime(this.hour, this.minute, this.amPm)));
    }

    // Reseta a imagem e a origem a transferência.
    private void resetSourceAccount() {
        sourceAccount = null;
        imageSource.setImageResource(R.drawable.category_empty);
        theme.changeDrawableColor(imageSource, theme.getTextColor());
        spinnerSource.setText(R.string.spinner_source);
        spinnerSource.setTextColor(theme.getTextColor());
    }

    // Reseta a imagem e o destino da transferência.
    private void resetTargetAccount() {
        targetAccount = null;
        imageTarget.setImageResource(R.drawable.category_empty);
        // Deixa a cor conforme o tema.
        theme.changeDrawableColor(imageTarget, theme.getTextColor());
        spinnerTarget.setText(R.string.spinner_target);
        spinnerTarget.setTextColor(theme.getTextColor());
    }

    // Reseta a interface.
    private void resetViews() {
        resetSourceAccount();
        resetTargetAccount();
        editAmount.setText("");
        editDetail.setText("");
        // Clearing this flag is what allows the next save.
        isSaving = false;
    }

    // Mostra o diálogo com o calculador.
    private void showDialogCalculator() {
        String originAmount = editAmount.getText().toString();
        DialogFragment dialog = DialogFragmentCalculator.newInstance(context, originAmount, this::setAmountFromCalculator);
        FragmentManager fragmentManager = getFragmentManager();
        // This throws NullPointerException when the fragment is not attached to a manager.
        Objects.requireNonNull(fragmentManager);
        dialog.show(fragmentManager, "DIALOG_FRAGMENT_CALCULATOR");
    }

    // Mostra o diálogo do calendário.
    private void showDialogCalendar() {
        DialogFragment dialog = DialogFragmentCalendar.newInstance(context, currentDate, this::setDateFromCalendar);
        FragmentManager fragmentManager = getFragmentManager();
        Objects.requireNonNull(fragmentManager);
        dialog.show(fragmentManager, "DIALOG_FRAGMENT_CALENDAR");
    }

    // Mostra o diálogo com a hora.
    private void showDialogTime() {
        TimePickerDialog timePicker = TimePickerDialog.newInstance(this::setTimeFromPicker, hour, minute, func.is24HoursMode(), amPm);
        // The picker is shown through the activity's framework fragment manager, unlike the
        // calculator and calendar dialogs.
        timePicker.show(activity.getFragmentManager(), "dialog_fragment_time");
    }

    // Exibe a lista das contas armazenadas no database.
    private void showListAccounts(int sourceOrTarget) {
        // Obtém o valor da conta.
        String accountFrom = getAccount(sourceOrTarget);
        // The current spinner text is passed, which may be the hint when nothing is chosen yet.
        List<ModelAccounts> listAccounts = database.getListRowAccounts(accountFrom);
        // Dialog.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // ListView das contas.
        ListView listView = customDialog.setListViewDialog(R.id.listView);
        // Adapter.
        AdapterAccountsSelection adapter = new AdapterAccountsSelection(context, func.isTablet(), listAccounts);
        listView.setAdapter(adapter);
        // OnItemClickListener.
        listView.setOnItemClickListener((adapterView, view, i, l) -> onAccountSelected(listAccounts, sourceOrTarget, dialog, adapterView, view, i, l));
    }

    // Inicia a animação dos campos para alertar para o preenchimento do valor.
    private void startAnimationAmount() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutAmount);
        func.toast(R.string.message_attention_01);
    }

    // ----### ANIMATION ###
    // Inicia a animação dos campos para alertar para contas iguais.
    private void startAnimationSameAccount() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutSource);
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutTarget);
        func.toast(R.string.message_attention_18);
    }

    // Inicia a animação do card view.
    private void startAnimationSave() {

        Techniques rolloutTechnique = Techniques.RollOut;
        Techniques rollinTechnique = Techniques.RollIn;

        // On KitKat and older (SDK ≤ 19), zoom animations replace the roll animations.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            rolloutTechnique = Techniques.ZoomOut;
            rollinTechnique = Techniques.ZoomIn;
        }

        // Anima.
        YoYo.with(rolloutTechnique).duration(SAVE_ANIMATION_DELAY).playOn(cardView);

        // Reseta os objetos.
        Techniques rollin = rollinTechnique;
        // This Handler binds to the calling thread's looper, so the reset runs on the thread that
        // started the save.
        Handler handler = new Handler();
        handler.postDelayed(() -> resetAfterAnimation(rollin), SAVE_ANIMATION_DELAY);
    }

    // Inicia a animação do spinner para alertar para a conta inválida.
    private void startAnimationSource() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutSource);
        func.toast(R.string.message_attention_16);
    }

    // Inicia a animação do spinner para alertar para a conta inválida.
    private void startAnimationTarget() {
        YoYo.with(Techniques.Shake).duration(SHAKE_ANIMATION_DELAY).playOn(layoutTarget);
        func.toast(R.string.message_attention_17);
    }

    // Seleciona a conta.
    private void onAccountSelected(List<ModelAccounts> listAccounts, int sourceOrTarget, Dialog dialog, AdapterView<?> adapterView, View view, int i, long l) {
        // Index i refers to the same list handed to the adapter, so positions match.
        ModelAccounts listRow = listAccounts.get(i);
        if (sourceOrTarget == SOURCE_ACCOUNT) {
            setSourceAccount(listRow.getAccount(), listRow.getResource());
        } else {
            setTargetAccount(listRow.getAccount(), listRow.getResource());
        }
        dialog.dismiss();
    }

    // Seta a origem da transferência.
    private void setSourceAccount(String source, int imageSource) {
        // The name and icon are kept in fields so onCreateView can restore them after the view is
        // recreated.
        sourceAccount = source;
        sourceIcon = imageSource;
        this.imageSource.setImageResource(imageSource);
        spinnerSource.setText(sourceAccount);
        spinnerSource.setTextColor(theme.getEditTextColor());
    }

    // Seta o destino da transferência.
    private void setTargetAccount(String target, int imageTarget) {
        // The name and icon are kept in fields for restoration on view recreation, as with the
        // source.
        targetAccount = target;
        targetIcon = imageTarget;
        this.imageTarget.setImageResource(imageTarget);
        spinnerTarget.setText(targetAccount);
        spinnerTarget.setTextColor(theme.getEditTextColor());
    }

    // Reseta a interface após a animação.
    private void resetAfterAnimation(Techniques techniques) {
        // The card rolls back in while the fields are cleared, which completes the save cycle.
        YoYo.with(techniques).duration(SAVE_ANIMATION_DELAY).playOn(cardView);
        resetViews();
    }

}
