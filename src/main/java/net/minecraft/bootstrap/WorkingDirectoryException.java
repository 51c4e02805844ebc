/*
 * Unchecked exception that carries only a message, with no cause.
 */
package net.minecraft.bootstrap;

public class WorkingDirectoryException extends RuntimeException {
   public WorkingDirectoryException(String message) {
      super(message);
   }
}
