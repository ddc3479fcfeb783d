package mic.app.gastosdiarios.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.List;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.adapters.AdapterCurrencies;
import mic.app.gastosdiarios.files.Database;
import mic.app.gastosdiarios.models.ModelCurrency;
import mic.app.gastosdiarios.utils.CustomDialog;
import mic.app.gastosdiarios.utils.Theme;

public class FragmentIntro01 extends Fragment {

    // Variables globales
    private Database database;
    private TextView spinnerCurrency;
    private Context context;

    /*
    Método onAttach()
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /*
    Método onCreateView
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_01, container, false);

        // Cargar el tema para colorear algunas vistas
        Theme colors = new Theme(context, view);

        //Spinner para las divisas
        spinnerCurrency = colors.setSpinner(R.id.spinnerCurrency);
        spinnerCurrency.setOnClickListener(v -> onSpinnerCurrencyClick(v));

        database = new Database(context);
        // Currencies are created only on the first run, when the table is empty. After that the
        // existing rows are kept.
        if (database.isTableEmpty("table_currencies")) {
            database.createCurrencies();
        }
        // The page shows the currency already selected; USD is set only when none is.
        String isoCode = database.getISOCode();
        if (isoCode.isEmpty()) setCurrency("USD");
        else spinnerCurrency.setText(isoCode);

        return view;
    }

    /*
    Método onResume
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
    Selección de las distintas divisas, USD, EUR, ETC.
     */
    private void onSpinnerCurrencyClick(View view) {
        getListCurrencies();
    }

    /*
    Método onCurrencyItemClick
    Si se selecciona una divisa, se establece su código ISO
     */
    private void onCurrencyItemClick(List<ModelCurrency> list, Dialog dialog, AdapterView<?> parent,
                                     View view, int position, long id) {
        // The dialog closes only after the new currency has been stored.
        setCurrency(list.get(position).getIsoCode());
        dialog.dismiss();
    }

    /*
    Método getListCurrencies
    Obtiene una lista de las distintas divisas registradas
     */
    private void getListCurrencies() {
        // Instancia del dialogo y la lista de divisas
        CustomDialog customDialog = new CustomDialog(context);
        final List<ModelCurrency> list = database.getListRowCurrencies("USD");

        // Init. dialog y listview
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        ListView listView = customDialog.setListViewDialog(R.id.listView);

        // Set the custom adapter
        final AdapterCurrencies adapter = new AdapterCurrencies(context, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                onCurrencyItemClick(list, dialog, parent, view, position, id));
    }

    /*
    Método setCurrency
    Establecer la divisa seleccionada
     */
    private void setCurrency(String isoCode) {
        // The order matters: clear the current selection, move the accounts to the new code, then
        // mark that code as selected before showing it.
        database.unSelectAllCurrencies();
        database.updateCurrencyAccounts(isoCode);
        database.setISOCode(isoCode);
        spinnerCurrency.setText(isoCode);
    }
}
