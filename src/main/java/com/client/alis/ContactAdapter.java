/*
 * Shows client contacts in a list, one row per ContactModel, and lets the user delete a client
 * from the database. Rows come from the adapter's own contactList, filled through add, which also
 * passes each item to the base ArrayAdapter; getCount and getItem read only contactList. getView
 * inflates client_contact when no recycled row is given, fills in the name, timestamps and id, and
 * wires the delete button to a confirmation dialog. Confirming parses the id back from the row's
 * id text, deletes the matching clients row through the shared DBHelper, shows a toast and starts
 * ViewClient.
 */
package com.client.alis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<ContactModel> {

    private Context context;
    private List<ContactModel> contactList = new ArrayList<>();
    /**
     * Holds the item of the most recent getView call and is overwritten on every call.
     */
    private ContactModel contactModelObj;
    /**
     * The shared DBHelper singleton, so deletes go to the same database the rest of the app uses.
     */
    private DBHelper alisDB;

    /**
     * resource goes only to the base adapter; getView always inflates client_contact.
     */
    public ContactAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        alisDB = DBHelper.getInstance(context);
    }

    /**
     * getCount and getItem read contactList, so a row appears only for items added through this
     * method.
     */
    public void add(ContactModel object) {
        contactList.add(object);
        super.add(object);
    }

    public int getCount() {
        return this.contactList.size();
    }

    public ContactModel getItem(int index) {
        return this.contactList.get(index);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull final ViewGroup parent) {
        View row = convertView;
        contactModelObj = getItem(position);
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            assert contactModelObj != null;
            row = inflater.inflate(R.layout.client_contact, parent, false);
        }
        // Bind the current contact on every call so recycled rows show the right data
        TextView clientName = row.findViewById(R.id.clientName);
        TextView lastUpdated = row.findViewById(R.id.lastUpdated);
        TextView created = row.findViewById(R.id.created);
        // Final so the delete listener can read this row's id text when it is clicked later.
        final TextView id = row.findViewById(R.id.clientID);
        ImageButton deleteButton = row.findViewById(R.id.deleteContact);

        clientName.setText(contactModelObj.clientName);
        lastUpdated.setText("Updated:" + contactModelObj.lastUpdated);
        created.setText("Created:" + contactModelObj.created);
        // Concatenation with "" turns the int id into text; the delete handler parses it back.
        id.setText("" + contactModelObj.id);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                    // The dialog needs an activity context, taken here from the list that holds
                    // the row.
                    new AlertDialog.Builder(parent.getContext())
                            .setTitle("Confirm")
                            .setMessage("Do you really want to delete?")
                            .setIcon(R.drawable.ic_action_warning)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The id comes from the row's text at click time rather than
                                    // from contactModelObj, which later getView calls overwrite
                                    // with other contacts.
                                    final int client_id = Integer.parseInt(id.getText().toString());
                                    alisDB.DeleteTableItem(alisDB.TABLE_NAME, alisDB.CLIENT_ID, client_id);
                                    Toast.makeText(parent.getContext(), "Contact Delete Successfully ...", Toast.LENGTH_LONG).show();
                                    // contactList itself is not changed here; the app moves on to
                                    // the ViewClient screen from the list's context.
                                    Intent intent = new Intent(parent.getContext(), ViewClient.class);
                                    parent.getContext().startActivity(intent);
                                }
                            }).setNegativeButton(R.string.no, null).show();


            }
        });

        return row;
    }

}
