/*
 * Marks an update refused by verification, as opposed to a network failure; extending IOException
 * lets it pass through the same throws clauses.
 */
package net.minecraft.bootstrap;

import java.io.IOException;

/**
 * Rechazo de una actualizacion por motivos de seguridad (firma invalida,
 * hash o tamano que no coinciden, manifiesto caducado...), distinto de un
 * simple fallo de red.
 */
public final class UpdateRejectedException extends IOException {
   private static final long serialVersionUID = 1L;

   public UpdateRejectedException(String message) {
      super(message);
   }
}
