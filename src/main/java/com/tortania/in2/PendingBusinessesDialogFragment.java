/*
 * Lets staff pick a zone, download that zone's pending businesses into a local
 * PendingBusinessCache, filter them by workflow group and sort them, then either hand one business
 * back to the caller or change its call status. Creating the dialog wires the buttons and starts
 * loadZones, which picks a first zone and so triggers refreshList. Every redraw rebuilds the
 * visible list from the cache, never from the network response. Network callbacks reach the views
 * only through onUi. A chosen business is returned with setFragmentResult under REQUEST_KEY, using
 * the RESULT_* keys.
 */
package com.tortania.in2;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PendingBusinessesDialogFragment extends DialogFragment {
    /**
     * These keys are the contract with the listener on the parent fragment manager; select() fills
     * every one of them in one Bundle.
     */
    static final String REQUEST_KEY = "staff.pending.selected";
    static final String RESULT_NAME = "name";
    static final String RESULT_PHONE = "phone";
    static final String RESULT_KIND = "businessKind";
    static final String RESULT_ZONE = "zone";
    static final String RESULT_CATEGORY_ID = "categoryId";
    static final String RESULT_STORE_TYPE_ID = "storeTypeId";
    static final String RESULT_SCHEDULE = "schedule";
    static final String RESULT_CONTACT = "contact";
    static final String RESULT_ADDITIONAL_DATA = "additionalData";
    static final String RESULT_ID = "id";

    /**
     * Zone names in chooser order: cached zones first, then new ones from the server, with no
     * duplicates.
     */
    private final List<String> zones = new ArrayList<>();
    /**
     * Businesses shown, in the same order as the adapter labels; item clicks index straight into
     * this list, so it must always be rebuilt together with the adapter.
     */
    private final List<PendingBusiness> visible = new ArrayList<>();
    private PendingBusinessCache cache;
    private MaterialButton zoneButton;
    private MaterialButton recoverButton;
    private MaterialButton groupButton;
    private MaterialButton sortButton;
    private TextView status;
    private ListView list;
    /**
     * An empty zone means none is chosen yet, and recover() refuses to run; the group and order
     * defaults match the values of the first chooser entries.
     */
    private String selectedZone = "";
    private String selectedGroup = "pending";
    private String selectedOrder = "name";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The parent is null because the view is handed to the AlertDialog through setView rather
        // than attached here.
        View root = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_pending_businesses, null, false);
        // The cache must exist before loadZones runs, because both of its callbacks read
        // cache.zones().
        cache = new PendingBusinessCache(requireContext());
        zoneButton = root.findViewById(R.id.pending_zone_button);
        recoverButton = root.findViewById(R.id.pending_recover_button);
        groupButton = root.findViewById(R.id.pending_group_button);
        sortButton = root.findViewById(R.id.pending_sort_button);
        status = root.findViewById(R.id.pending_status);
        list = root.findViewById(R.id.pending_list);
        zoneButton.setOnClickListener(view -> chooseZone());
        recoverButton.setOnClickListener(view -> recover());
        groupButton.setOnClickListener(view -> chooseGroup());
        sortButton.setOnClickListener(view -> chooseOrder());
        // The click position is valid for visible because refreshList adds labels in exactly the
        // order of visible.
        list.setOnItemClickListener((parent, view, position, id) -> showBusinessActions(visible.get(position)));
        loadZones();
        return new AlertDialog.Builder(requireContext())
                .setTitle("Buscar pendientes")
                .setView(root)
                .setNegativeButton("CERRAR", null)
                .create();
    }

    private void loadZones() {
        // All four buttons stay disabled until one of the callbacks calls setBusy(false, …).
        setBusy(true, "Consultando zonas…");
        StaffApiClient.pendingZones(new StaffApiClient.ResultCallback() {
            @Override public void onSuccess(@NonNull JSONObject json) {
                onUi(() -> {
                    // Seeding with cached zones keeps earlier zones selectable even if the server
                    // stops listing them; for example, cache [a, b] plus server [b, c] gives [a,
                    // b, c].
                    Set<String> merged = new LinkedHashSet<>(cache.zones());
                    JSONArray array = json.optJSONArray("zones");
                    if (array != null) {
                        for (int index = 0; index < array.length(); index++) {
                            JSONObject item = array.optJSONObject(index);
                            // Entries that are missing or have a blank or whitespace-only "zona"
                            // are skipped, but the value added is the untrimmed string.
                            if (item != null && !item.optString("zona").trim().isEmpty()) {
                                merged.add(item.optString("zona"));
                            }
                        }
                    }
                    zones.clear();
                    zones.addAll(merged);
                    // A zone is selected automatically only when none is chosen yet, so a zone
                    // picked earlier survives this reload.
                    if (selectedZone.isEmpty() && !zones.isEmpty()) selectZone(zones.get(0));
                    setBusy(false, zones.isEmpty() ? "No hay zonas disponibles." : "Elige una zona.");
                });
            }
            @Override public void onError(@NonNull String message) {
                onUi(() -> {
                    zones.clear();
                    zones.addAll(cache.zones());
                    // Offline, the first cached zone is selected so its saved businesses appear
                    // without a server.
                    if (!zones.isEmpty()) selectZone(zones.get(0));
                    setBusy(false, zones.isEmpty() ? "No fue posible consultar las zonas: " + message
                            : "Sin conexión. Se muestran los pendientes guardados.");
                });
            }
        });
    }

    private void chooseZone() {
        if (zones.isEmpty()) { status.setText("No hay zonas disponibles."); return; }
        // indexOf gives -1 when no zone is chosen or it is not in the list; clamping to 0
        // pre-checks the first entry.
        int checked = Math.max(0, zones.indexOf(selectedZone));
        new AlertDialog.Builder(requireContext())
                .setTitle("Elegir zona")
                .setSingleChoiceItems(zones.toArray(new String[0]), checked, (dialog, which) -> {
                    selectZone(zones.get(which));
                    dialog.dismiss();
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    private void selectZone(@NonNull String zone) {
        selectedZone = zone;
        // Changing zone only re-reads the cache; it makes no network call.
        zoneButton.setText("ZONA: " + zone.toUpperCase());
        refreshList();
    }

    private void recover() {
        if (selectedZone.isEmpty()) { status.setText("Elige una zona primero."); return; }
        setBusy(true, "Recuperando hasta 50 negocios…");
        StaffApiClient.recoverPending(selectedZone, new StaffApiClient.ResultCallback() {
            @Override public void onSuccess(@NonNull JSONObject json) {
                onUi(() -> {
                    List<PendingBusiness> received = new ArrayList<>();
                    JSONArray array = json.optJSONArray("businesses");
                    if (array != null) {
                        for (int index = 0; index < array.length(); index++) {
                            JSONObject item = array.optJSONObject(index);
                            if (item != null) received.add(PendingBusiness.fromJson(item));
                        }
                    }
                    // The batch is merged into the cache and the list is redrawn from the cache.
                    // The status count is the size of this batch, not the cache total.
                    cache.merge(received);
                    refreshList();
                    setBusy(false, received.isEmpty()
                            ? "No quedan pendientes sin recuperar en esta zona."
                            : received.size() + " negocios guardados en este teléfono.");
                });
            }
            @Override public void onError(@NonNull String message) {
                onUi(() -> setBusy(false, "No fue posible recuperar pendientes: " + message));
            }
        });
    }

    /**
     * The list is rebuilt from the cache, filtered by zone and then by group, then sorted. The
     * status is overwritten only when the result is empty, and callers that call setBusy
     * afterwards replace it again.
     */
    private void refreshList() {
        visible.clear();
        for (PendingBusiness business : cache.forZone(selectedZone)) {
            if (business.belongsTo(selectedGroup)) visible.add(business);
        }
        visible.sort(PendingBusiness.comparator(selectedOrder));
        List<String> labels = new ArrayList<>();
        for (PendingBusiness business : visible) labels.add(business.displayText());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, labels));
        if (labels.isEmpty()) status.setText("No hay negocios guardados para esta zona.");
    }

    private void chooseGroup() {
        String[] labels = {"Por llamar", "Listos para enviar", "Llamados / completados",
                "Pendientes de correo", "Pendientes de enviar app y código", "Todos"};
        // Parallel to labels: the index `which` picks both the stored value and the button text.
        String[] values = {"pending", "ready", "called", "waiting_email", "waiting_app_code", "all"};
        // If selectedGroup matches no value, the first entry stays checked.
        int checked = 0;
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(selectedGroup)) checked = index;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("Ver grupo")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    selectedGroup = values[which];
                    groupButton.setText(labels[which].toUpperCase());
                    refreshList();
                    dialog.dismiss();
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    private void chooseOrder() {
        String[] labels = {"Nombre", "Teléfono", "Llamado más antiguo"};
        String[] values = {"name", "phone", "oldest"};
        // Maps the order value to its index in values; any other value falls back to 0 ("name").
        int checked = "phone".equals(selectedOrder) ? 1
                : "oldest".equals(selectedOrder) ? 2 : 0;
        new AlertDialog.Builder(requireContext())
                .setTitle("Ordenar por")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    selectedOrder = values[which];
                    sortButton.setText("ORDEN: " + labels[which].toUpperCase());
                    refreshList();
                    dialog.dismiss();
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    private void showBusinessActions(@NonNull PendingBusiness business) {
        new AlertDialog.Builder(requireContext())
                .setTitle(business.name)
                .setItems(new String[]{"Usar datos en el formulario", "Cambiar estado de llamada"}, (dialog, which) -> {
                    // The first item returns the data and closes this dialog; the second opens the
                    // status chooser and keeps this dialog open.
                    if (which == 0) select(business);
                    else chooseWorkflow(business);
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    private void chooseWorkflow(@NonNull PendingBusiness business) {
        // Only four states can be set here; "ready" and "all" appear only as view groups in
        // chooseGroup.
        String[] labels = {"Por llamar", "Llamado / completado", "Pendiente de correo", "Pendiente de enviar app y código"};
        String[] values = {"pending", "called", "waiting_email", "waiting_app_code"};
        int checked = 0;
        for (int index = 0; index < values.length; index++) {
            if (values[index].equals(business.workflowState)) checked = index;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("Estado de " + business.name)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // The cache records the new state with the current time in milliseconds. The
                    // redraw can remove the business from view if it no longer belongs to
                    // selectedGroup.
                    cache.updateWorkflow(business.id, values[which], System.currentTimeMillis());
                    refreshList();
                    dialog.dismiss();
                })
                .setNegativeButton("CANCELAR", null)
                .show();
    }

    private void select(@NonNull PendingBusiness business) {
        Bundle result = new Bundle();
        result.putString(RESULT_NAME, business.name);
        // The phone comes from contactPhone(), not from a raw field.
        result.putString(RESULT_PHONE, business.contactPhone());
        result.putString(RESULT_KIND, business.businessKind);
        result.putString(RESULT_ZONE, business.zone);
        result.putLong(RESULT_ID, business.id);
        result.putInt(RESULT_CATEGORY_ID, business.preparedCategoryId);
        result.putInt(RESULT_STORE_TYPE_ID, business.preparedStoreTypeId);
        result.putIntArray(RESULT_SCHEDULE, business.preparedSchedule);
        result.putString(RESULT_CONTACT, business.preparedContact);
        result.putString(RESULT_ADDITIONAL_DATA, business.preparedAdditionalData);
        // The result is posted before dismiss so the parent's listener receives it under
        // REQUEST_KEY.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, result);
        dismiss();
    }

    private void setBusy(boolean busy, @NonNull String message) {
        // Only the four buttons are toggled; the list stays clickable while a request runs.
        zoneButton.setEnabled(!busy);
        recoverButton.setEnabled(!busy);
        groupButton.setEnabled(!busy);
        sortButton.setEnabled(!busy);
        status.setText(message);
    }

    // Callbacks may arrive after the dialog is gone; only post while attached.
    private void onUi(@NonNull Runnable action) {
        if (isAdded()) requireActivity().runOnUiThread(action);
    }
}
