/*
 * Holds one account's profile as a mutable response object: contact and address strings, name and
 * job details, display preferences, the active, muted and blocked flags, a retry count, and three
 * collections (caller ID entries, find-me numbers and a sender ID wallet). Each field is set and
 * read through plain accessors with no validation, so whatever a setter receives, including null,
 * is what the matching getter returns. Status, message and success come from BaseResponse.
 */
package app.model;

import com.belrorix.voxox.internal.datatypes.CallerIdEntry;
import com.belrorix.voxox.internal.datatypes.FindMeNumber;
import com.belrorix.voxox.internal.datatypes.SenderIdList;

import java.util.ArrayList;
import java.util.List;

public class AccountInfo extends BaseResponse {

    private String email, phone, city, state, zip, pin;
    /**
     * Starts as null, unlike numbers and wallet, so getContacts returns null until setContacts is
     * called.
     */
    private List<CallerIdEntry> contacts;
    private String country;
    private String addressLine1;
    private String addressLine2;
    private String memo;
    private String avatarUrl;
    private String callingPlan;
    private String locale;
    private String timezone;
    private String dateFormat;
    /**
     * Defaults to false until setActive is called.
     */
    private boolean active;
    private String referralCode;
    private String accountId;
    private String title;
    private String company;
    private String firstName, lastName, website, department;
    /**
     * Starts as an empty list so getNumbers returns a usable list before any set; setNumbers
     * replaces the reference and may put null back.
     */
    private List<FindMeNumber> numbers = new ArrayList<>();
    /**
     * Starts as a fresh SenderIdList; setWallet swaps the whole object rather than merging into
     * it.
     */
    private SenderIdList wallet = new SenderIdList();
    private int retryCount;
    private boolean muted;
    private boolean blocked;

    public AccountInfo() {

    }

    /**
     * Returns the wallet object itself, so changes made through it are seen by every later caller.
     */
    public SenderIdList getWallet() {
        return wallet;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getCompany() {
        return company;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getEmail() {
        return email;
    }

    public String getCity() {
        return city;
    }

    public String getPhone() {
        return phone;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getZip() {
        return zip;
    }

    public String getPin() {
        return pin;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * show through getContacts.
     */
    public void setContacts(List<CallerIdEntry> contacts) {
        this.contacts = contacts;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    /**
     * Accepts a note and stores nothing; no field of this object changes.
     */
    public void setLegacyNote(String note) {

    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * Keeps the given reference; passing null makes getNumbers return null.
     */
    public void setNumbers(List<FindMeNumber> numbers) {
        this.numbers = numbers;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCallingPlan() {
        return callingPlan;
    }

    public void setCallingPlan(String callingPlan) {
        this.callingPlan = callingPlan;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stored as given with no bounds check, so zero or negative counts are kept unchanged.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Keeps the given object; passing null makes getWallet return null.
     */
    public void setWallet(SenderIdList wallet) {
        this.wallet = wallet;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Accepts a code and stores nothing.
     */
    public void setLegacyCode(String code) {

    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getMemo() {
        return memo;
    }

    /**
     * Returns the stored list itself, so adding to or removing from it changes this object's
     * contacts.
     */
    public List<CallerIdEntry> getContacts() {
        return contacts;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getReferralCode() {
        return referralCode;
    }

    /**
     * Returns the stored list itself, not a copy; edits through it change this account's numbers.
     */
    public List<FindMeNumber> getNumbers() {
        return numbers;
    }

    public String getDepartment() {
        return department;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getWebsite() {
        return website;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isActive() {
        return active;
    }

    public String getTitle() {
        return title;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
