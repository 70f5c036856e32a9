package br.com.prinera.validacoes;

/**
 * A value to validate, with the names of the parameter and of the method that received it, so a
 * failed validation can tell where it happened.
 */
public class Parametro {

    final Object value;
    final String name;
    final String method;

    private Parametro(Object value, String name, String method) {
        this.value = value;
        this.name = name;
        this.method = method;
    }

    public static Parametro novo(Object value, String name, String method) {
        return new Parametro(value, name, method);
    }

}
