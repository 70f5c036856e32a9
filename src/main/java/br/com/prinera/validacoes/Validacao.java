package br.com.prinera.validacoes;

import java.util.logging.Logger;

public class Validacao {

    private static final Logger LOG = Logger.getLogger(Validacao.class.getName());

    /**
     * False when any value is null or a blank String; each invalid parameter is logged with the
     * method that received it.
     */
    public static boolean parametrosSaoValidos(Parametro... parametros) {
        boolean validos = true;
        for (Parametro parametro : parametros) {
            if (parametro.value == null || (parametro.value instanceof String && ((String) parametro.value).isBlank())) {
                LOG.warning(String.format("Parâmetro inválido: %s no método %s", parametro.name, parametro.method));
                validos = false;
            }
        }
        return validos;
    }

}
