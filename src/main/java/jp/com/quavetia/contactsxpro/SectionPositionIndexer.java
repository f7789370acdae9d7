/*
 * Adds two int-to-int methods, sectionToPosition and positionToSection, to SectionIndexer.
 */
package jp.com.quavetia.contactsxpro;

import android.widget.SectionIndexer;

public interface SectionPositionIndexer extends SectionIndexer {

    int sectionToPosition(int section);

    int positionToSection(int position);

}
