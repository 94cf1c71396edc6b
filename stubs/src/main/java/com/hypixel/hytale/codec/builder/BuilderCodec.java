/*
 * Only decoding is imitated: the class argument, every getter, the inherit function and all
 * documentation text are dropped, whereas the game server's builder codec also encodes values
 * through the getters.
 */
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stand-in for the game server's builder codec: builds an object from a supplier, then sets each
 * declared field (the parent codec's first) from its JSON key.
 */
public class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> supplier;
    private final BuilderCodec<? super T> parent;
    private final List<FieldEntry<T, ?>> fields;

    private BuilderCodec(Supplier<T> supplier, BuilderCodec<? super T> parent, List<FieldEntry<T, ?>> fields) {
        this.supplier = supplier;
        this.parent = parent;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
        return new Builder<>(supplier, null);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
        return new Builder<>(supplier, parent);
    }

    @Override
    public T decode(JsonElement json) {
        T value = supplier.get();
        decodeInto(json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject(), value);
        return value;
    }

    /**
     * Sets the fields found in the JSON on an existing object.
     */
    public void decodeInto(JsonObject json, T value) {
        if (parent != null) {
            decodeParent(parent, json, value);
        }
        for (FieldEntry<T, ?> field : fields) {
            field.apply(json, value);
        }
    }

    @SuppressWarnings("unchecked")
    private static <P> void decodeParent(BuilderCodec<P> parent, JsonObject json, Object value) {
        parent.decodeInto(json, (P) value);
    }

    private record FieldEntry<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter, List<Validator<? super F>> validators) {
        void apply(JsonObject json, T target) {
            if (!json.has(key.getKey()) || json.get(key.getKey()).isJsonNull()) {
                return;
            }
            F value = key.getCodec().decode(json.get(key.getKey()));
            for (Validator<? super F> validator : validators) {
                validator.accept(value);
            }
            setter.accept(target, value);
        }
    }

    public static class Builder<T> {
        private final Supplier<T> supplier;
        private final BuilderCodec<? super T> parent;
        private final List<FieldEntry<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> supplier, BuilderCodec<? super T> parent) {
            this.supplier = supplier;
            this.parent = parent;
        }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, key, setter);
        }

        public <F> FieldBuilder<T, F> appendInherited(
                KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter, BiConsumer<T, T> inherit) {
            return new FieldBuilder<>(this, key, setter);
        }

        public Builder<T> documentation(String documentation) {
            return this;
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(supplier, parent, List.copyOf(fields));
        }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> owner;
        private final KeyedCodec<F> key;
        private final BiConsumer<T, F> setter;
        private final List<Validator<? super F>> validators = new ArrayList<>();

        FieldBuilder(Builder<T> owner, KeyedCodec<F> key, BiConsumer<T, F> setter) {
            this.owner = owner;
            this.key = key;
            this.setter = setter;
        }

        public FieldBuilder<T, F> addValidator(Validator<? super F> validator) {
            validators.add(validator);
            return this;
        }

        /**
         * Describes the field for readers of the asset; decoding does not use it.
         */
        public FieldBuilder<T, F> documentation(String documentation) {
            return this;
        }

        public Builder<T> add() {
            owner.fields.add(new FieldEntry<>(key, setter, List.copyOf(validators)));
            return owner;
        }
    }
}
