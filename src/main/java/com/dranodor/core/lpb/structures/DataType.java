package com.dranodor.core.lpb.structures;

import java.io.Serializable;

/**
 * Класс описывает полный набор данных, которыми обмениваются сервер и клиентская часть.
 * По каждому типу платежа, связные данные необходимые в указанных местах, либо используются по умолчанию.
 * 
 *
 */

public class DataType implements Serializable{
	
	/**
	 * No serialVersionUID is declared, so the JVM derives one from the class shape. Adding,
	 * removing or retyping a field makes instances serialized before the change unreadable.
	 */
	protected Boolean AutoDeposit;
	/**
	 * Nested parts are held by reference, because each setter stores the given object as is.
	 * Changing that object afterwards changes what this DataType carries, and any part stays null
	 * until set.
	 */
	protected PaymentType Payment;
    protected RecurringType Recurring;
    protected OrderType Order;
    protected CardType Card;
    /**
     * Billing and delivery share the AddressType type. Passing one instance to both setters makes
     * an edit to either visible through both.
     */
    protected AddressType BillingAddress;
    protected AddressType DeliveryAddress;
    protected D3DType D3D;
    protected AuthType Auth;
    /**
     * Notification and RemoteAddress are plain strings with no format check here.
     */
    protected String Notification;
    protected String RemoteAddress;

    /**
     * Gets the value of the autoDeposit property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAutoDeposit() {
        // Returns a Boolean that is null when never set; unboxing it directly in a condition
        // throws NullPointerException.
        return AutoDeposit;
    }

    /**
     * Sets the value of the autoDeposit property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAutoDeposit(Boolean value) {
        this.AutoDeposit = value;
    }

    /**
     * Gets the value of the payment property.
     * 
     * @return
     *     possible object is
     *     {@link PaymentType }
     *     
     */
    public PaymentType getPayment() {
        return Payment;
    }

    /**
     * Sets the value of the payment property.
     * 
     * @param value
     *     allowed object is
     *     {@link PaymentType }
     *     
     */
    public void setPayment(PaymentType value) {
        this.Payment = value;
    }

    /**
     * Gets the value of the recurring property.
     * 
     * @return
     *     possible object is
     *     {@link RecurringType }
     *     
     */
    public RecurringType getRecurring() {
        return Recurring;
    }

    /**
     * Sets the value of the recurring property.
     * 
     * @param value
     *     allowed object is
     *     {@link RecurringType }
     *     
     */
    public void setRecurring(RecurringType value) {
        this.Recurring = value;
    }

    /**
     * Gets the value of the order property.
     * 
     * @return
     *     possible object is
     *     {@link OrderType }
     *     
     */
    public OrderType getOrder() {
        return Order;
    }

    /**
     * Sets the value of the order property.
     * 
     * @param value
     *     allowed object is
     *     {@link OrderType }
     *     
     */
    public void setOrder(OrderType value) {
        this.Order = value;
    }

    /**
     * Gets the value of the card property.
     * 
     * @return
     *     possible object is
     *     {@link CardType }
     *     
     */
    public CardType getCard() {
        // Returns the same CardType instance that was set, so card details put here stay reachable
        // for as long as this object is.
        return Card;
    }

    /**
     * Sets the value of the card property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardType }
     *     
     */
    public void setCard(CardType value) {
        this.Card = value;
    }

    /**
     * Gets the value of the billingAddress property.
     * 
     * @return
     *     possible object is
     *     {@link AddressType }
     *     
     */
    public AddressType getBillingAddress() {
        return BillingAddress;
    }

    /**
     * Sets the value of the billingAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link AddressType }
     *     
     */
    public void setBillingAddress(AddressType value) {
        this.BillingAddress = value;
    }

    /**
     * Gets the value of the deliveryAddress property.
     * 
     * @return
     *     possible object is
     *     {@link AddressType }
     *     
     */
    public AddressType getDeliveryAddress() {
        return DeliveryAddress;
    }

    /**
     * Sets the value of the deliveryAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link AddressType }
     *     
     */
    public void setDeliveryAddress(AddressType value) {
        this.DeliveryAddress = value;
    }

    /**
     * Gets the value of the d3d property.
     * 
     * @return
     *     possible object is
     *     {@link D3DType }
     *     
     */
    public D3DType getD3D() {
        return D3D;
    }

    /**
     * Sets the value of the d3d property.
     * 
     * @param value
     *     allowed object is
     *     {@link D3DType }
     *     
     */
    public void setD3D(D3DType value) {
        this.D3D = value;
    }

    /**
     * Gets the value of the auth property.
     * 
     * @return
     *     possible object is
     *     {@link AuthType }
     *     
     */
    public AuthType getAuth() {
        return Auth;
    }

    /**
     * Sets the value of the auth property.
     * 
     * @param value
     *     allowed object is
     *     {@link AuthType }
     *     
     */
    public void setAuth(AuthType value) {
        this.Auth = value;
    }

    /**
     * Gets the value of the notification property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNotification() {
        return Notification;
    }

    /**
     * Sets the value of the notification property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNotification(String value) {
        this.Notification = value;
    }

    /**
     * Gets the value of the remoteAddress property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRemoteAddress() {
        return RemoteAddress;
    }

    /**
     * Sets the value of the remoteAddress property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRemoteAddress(String value) {
        this.RemoteAddress = value;
    }
    

    
}
