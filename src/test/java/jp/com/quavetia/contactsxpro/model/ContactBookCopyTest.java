/*
 * Builds a ContactBook with one entry in each list field the test sets, copies it through Java
 * serialization the way ContactDetailFragment3 does, and checks that every value, the selected
 * flag and a separate phones list come out of the copy. The private deepCopy holds the copy steps,
 * so a change to the screen's copy must be mirrored there for the test to keep meaning anything.
 * listOf only builds the one-item lists that the contact's fields are given.
 */
package jp.com.quavetia.contactsxpro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;

/**
 * ContactDetailFragment3 keeps the loaded contact as a serialization copy (deepCopy, private to
 * that screen), and its save compares the edited contact against that copy.
 */
public class ContactBookCopyTest {

	/**
	 * Returns a one-item ArrayList that can still grow, unlike the bare singletonList it is filled
	 * from.
	 */
	private static <T> ArrayList<T> listOf(T item) {
		return new ArrayList<>(Collections.singletonList(item));
	}

	/** The copy that ContactDetailFragment3.deepCopy makes. */
	private static ContactBook deepCopy(ContactBook obj) throws Exception {
		// Writes the whole object graph to memory and reads it back, so each class reachable from
		// the contact must be Serializable or writeObject throws NotSerializableException; flush
		// pushes buffered bytes out before toByteArray, and the cast assumes the stream holds the
		// one ContactBook just written.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.flush();
		return (ContactBook) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void contactWithOneEntryOfEachKindSurvivesTheCopy() throws Exception {
		// One entry in every list means that a single list element class that cannot be serialized
		// makes the copy throw and the test fail.
		ContactBook contact = new ContactBook();
		contact.familyName = "Yamada";
		contact.phoneticFamilyName = "やまだ";
		CallStats phone = new CallStats();
		phone.number = "0312345678";
		phone.dataId = 11;
		contact.phones = listOf(phone);
		EmailEntry email = new EmailEntry();
		email.address = "taro@example.com";
		contact.emails = listOf(email);
		AddressEntry address = new AddressEntry();
		address.postcode = "100-0001";
		contact.addresses = listOf(address);
		Email event = new Email();
		event.startDate = "2000-01-31";
		contact.events = listOf(event);
		BaseContact organization = new BaseContact();
		organization.company = "Quavetia";
		organization.label = "HQ";
		contact.organizations = listOf(organization);
		ImEntry im = new ImEntry();
		im.data = "taro.im";
		contact.ims = listOf(im);
		Note nickname = new Note();
		nickname.name = "Taro";
		contact.nicknames = listOf(nickname);
		AddressInfo website = new AddressInfo();
		website.url = "https://example.com";
		contact.websites = listOf(website);
		Recipient memo = new Recipient();
		memo.text = "memo";
		contact.notes = listOf(memo);
		GroupEntry group = new GroupEntry();
		group.groupId = 7L;
		group.title = "Friends";
		contact.groups = listOf(group);
		PhotoEntry photo = new PhotoEntry();
		photo.ringtoneUri = "content://media/ring";
		photo.starred = "1";
		contact.photos = listOf(photo);
		Organization nameRow = new Organization();
		nameRow.dataId = 21;
		contact.nameRows = listOf(nameRow);
		Label rawContact = new Label();
		rawContact.id = 5;
		contact.rawContactIds = listOf(rawContact);
		// A non-default value, so the later isSelected check shows that the flag travels with the
		// copy rather than being reset to false.
		contact.setSelected(true);

		ContactBook copy = deepCopy(contact);

		// A different list object shows the copy is deep; the equal values after it show nothing
		// was lost on the way.
		assertNotSame(contact.phones, copy.phones);
		assertEquals("Yamada", copy.getFamilyName());
		assertEquals("やまだ", copy.getPhoneticFamilyName());
		assertEquals("0312345678", copy.getPhones().get(0).getNumber());
		assertEquals(11, copy.getPhones().get(0).getDataId());
		assertEquals("taro@example.com", copy.getEmails().get(0).getAddress());
		assertEquals("100-0001", copy.getAddresses().get(0).getPostcode());
		assertEquals("2000-01-31", copy.getEvents().get(0).getStartDate());
		assertEquals("Quavetia", copy.getOrganizations().get(0).getCompany());
		assertEquals("HQ", copy.getOrganizations().get(0).getLabel());
		assertEquals("taro.im", copy.getIms().get(0).getData());
		assertEquals("Taro", copy.getNicknames().get(0).getName());
		assertEquals("https://example.com", copy.getWebsites().get(0).getUrl());
		assertEquals("memo", copy.getNotes().get(0).getText());
		assertEquals(7L, copy.getGroups().get(0).getGroupId());
		assertEquals("Friends", copy.getGroups().get(0).getTitle());
		assertEquals("content://media/ring", copy.getPhotos().get(0).getRingtoneUri());
		assertEquals("1", copy.getPhotos().get(0).getStarred());
		assertEquals(21, copy.nameRows.get(0).dataId);
		assertEquals(5, copy.rawContactIds.get(0).id);
		assertEquals(true, copy.isSelected());
	}
}
