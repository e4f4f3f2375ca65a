/*
 * JPA entity mapped to the cde_script table. Its id is a UUID generated when the entity is
 * persisted, and its meta data and file map are each turned into a single blob column by CdeModel
 * converters.
 */
package io.toro.cde.core.script;

import io.toro.cde.core.CdeModel;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.hibernate.annotations.GenericGenerator;

/**
 * A script: source files keyed by file name.
 */
@Entity
@Table(name = "cde_script")
@Data
@NoArgsConstructor
@AllArgsConstructor
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class Script implements CdeModel {
    @Id
    @GeneratedValue(generator = "uuid")
    @GenericGenerator(name = "uuid", strategy = "uuid2")
    private String id;
    private String name;
    @Column(columnDefinition = "blob")
    @Convert(converter = CdeModel.MetaConverter.class)
    private CdeModel.Meta meta;
    @Column(columnDefinition = "blob")
    @Convert(converter = CdeModel.FilesConverter.class)
    @Singular
    private Map<String, CdeModel.File> files;
}
