/*
 * A JPA entity in cde_page whose document, meta and notes each live in one blob column as JSON,
 * written through attribute converters. The notes are therefore serialized with the page, not
 * joined to the note table. Hibernate generates the id on persist, and the columns with unique
 * constraints reject a second page with the same name or path at flush.
 */
package io.toro.cde.core.page;

import com.fasterxml.jackson.core.type.TypeReference;

import io.toro.cde.core.CdeModel;
import io.toro.cde.core.common.JsonBytesAttributeConverter;
import io.toro.cde.core.page.note.Note;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.GenericGenerator;

/**
 * A page: a document of widgets at a path. Name and path are unique.
 */
@Entity
@Table(name = "cde_page")
@Data
@NoArgsConstructor
@AllArgsConstructor
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class Page implements CdeModel {
    /**
     * Hibernate's uuid2 generator fills in a random UUID string when a page without an id is
     * persisted.
     */
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;
    @Column(unique = true, nullable = false)
    private String name;
    @Column(unique = true, nullable = false)
    private String path;
    /**
     * The whole tree is rewritten on each save, and database queries cannot filter on anything
     * inside it.
     */
    @Column(columnDefinition = "blob")
    @Convert(converter = DocumentConverter.class)
    private Document document;
    @Column(columnDefinition = "blob")
    @Convert(converter = CdeModel.MetaConverter.class)
    private CdeModel.Meta meta;
    @Column(columnDefinition = "blob")
    @Convert(converter = NotesConverter.class)
    @lombok.Builder.Default
    private List<Note> notes = new ArrayList<>();

    /**
     * @return the live list of notes, never null
     */
    public List<Note> getNotes() {
        // Covers rows whose notes blob is null and objects built with a null list, so callers can
        // add notes without a null check.
        if (notes == null) {
            notes = new ArrayList<>();
        }
        return notes;
    }

    @javax.persistence.Converter
    public static class DocumentConverter extends JsonBytesAttributeConverter<Document> {
        public DocumentConverter() {
            super(Document.class);
        }
    }

    @javax.persistence.Converter
    public static class NotesConverter extends JsonBytesAttributeConverter<List<Note>> {
        public NotesConverter() {
            // The concrete ArrayList type makes Jackson build a mutable ArrayList.
            super(new TypeReference<ArrayList<Note>>() { });
        }
    }
}
