package it.f66.dio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotazioni dei gestori di eventi. */
final class Ascolto {

    /** Il gestore è leggero: non si cronometra. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface SenzaCronometro {}
}
