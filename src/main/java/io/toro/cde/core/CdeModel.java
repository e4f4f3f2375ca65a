package io.toro.cde.core;

import com.fasterxml.jackson.core.type.TypeReference;

import io.toro.cde.core.common.JsonBytesAttributeConverter;

import java.util.Map;

import javax.persistence.Converter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What pages, scripts and widgets have in common: an id, a name and meta data.
 */
public interface CdeModel {

    String getId();

    void setId(String id);

    String getName();

    Meta getMeta();

    /**
     * A source file, such as a script's or a widget's.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @lombok.Builder(builderClassName = "Builder", toBuilder = true)
    class File {
        private String content;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    class Meta {
        private String version;
    }

    @Converter
    class MetaConverter extends JsonBytesAttributeConverter<Meta> {
        public MetaConverter() {
            super(Meta.class);
        }
    }

    @Converter
    class FilesConverter extends JsonBytesAttributeConverter<Map<String, File>> {
        public FilesConverter() {
            super(new TypeReference<Map<String, File>>() { });
        }
    }
}
