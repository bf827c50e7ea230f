/*
 * Holds one client's id, name, creation time and last-update time as public fields set by the
 * constructor.
 */
package com.client.alis;

public class ContactModel {

    public int id;
    public String clientName;
    public String created;
    public String lastUpdated;

    public ContactModel(int clientID, String clientName, String createdAt, String last_updatedAt){
        this.clientName = clientName;
        this.lastUpdated = last_updatedAt;
        this.id = clientID;
        this.created = createdAt;

    }
}
