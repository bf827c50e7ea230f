/*
 * Plain mutable bean with one private field per client column, each reached only through a getter
 * and setter pair that does no checking or conversion. A reader creates it with the empty
 * constructor and fills it through the setters. Until a setter runs, id is 0 and every text field
 * is null, so a caller cannot tell an unset column from one stored as null.
 */
package com.client.alis;

/**
 * Holds one stored client's columns, as read by DBHelper.GetAllCLIENTsData.
 */
public class DataModel {

    /**
     * Row key of the client; stays 0 until setId is called.
     */
    private int id;
    private String name;
    private String phoneNumber;
    private String email;
    private String notes;
    private String status;
    private String address;
    private String leadSource;
    private String productName;
    /**
     * Price and discount are kept as text, not numbers, so any arithmetic needs the caller to
     * parse them first; a null or non-numeric value is stored as given.
     */
    private String price;
    private String discount;
    private String companyName;
    /**
     * The time columns here and below are plain strings; nothing in this class parses them or
     * checks their format.
     */
    private String lastPayment;
    private String paymentMethod;
    private String appointments;
    private String createdAt;
    private String lastUpdated;

    /**
     * Empty constructor so a reader can build the object first and then fill each column through
     * the setters.
     */
    public DataModel() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * No setter trims or validates its input; null and empty strings are kept exactly as passed.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLeadSource() {
        return leadSource;
    }

    public void setLeadSource(String leadSource) {
        this.leadSource = leadSource;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getLastPayment() {
        return lastPayment;
    }

    public void setLastPayment(String lastPayment) {
        this.lastPayment = lastPayment;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public String getAppointments() {
        return appointments;
    }

    public void setAppointments(String appointments) {
        this.appointments = appointments;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
