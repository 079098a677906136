package com.belrorix.voxox.ui.contacts;

/**
 * Contact Entry
 *
 * Holds the id, name, number and phone book label of a contact.
 *
 */
public final class ContactEntry {
  // Data Fields

  private final String id;
  private final String name;
  private final String number;
  private final String phonebookLabel;

  // Constructor(s)

  public ContactEntry(String id, String name, String number, String phonebookLabel) {
    this.id = id;
    this.name = name;
    this.number = number;
    this.phonebookLabel = phonebookLabel;
  }

  // Methods

  /**
   * Get the name of the contact.
   */
  public String getName() {
    return name;
  }

  /**
   * Get the id of the contact.
   */
  public String getId() {
    return id;
  }

  /**
   * Get the phone book label of the contact.
   */
  public String getPhonebookLabel() {
    return phonebookLabel;
  }

  /**
   * Get the phone number of the contact.
   */
  public String getNumber() {
    return number;
  }

  // Methods inherited from Object

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "id = " + id + ", name = " + name + ", phonebook label = " + phonebookLabel;
  }
}
