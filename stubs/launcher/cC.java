/*
 * Stand-in for the launcher that the update payload carries (the real one is not available here).
 * It only prints the arguments the bootstrap hands on.
 */
public class cC {
   public static void main(String[] args) {
      System.out.println("Launcher de prueba iniciado con argumentos: " + String.join(" ", args));
   }
}
