/*
 * A fixed-size utility window titled "E-IMZO" whose only content is a centered label showing an
 * icon and the text "Menu". Closing it ends the program. When run on its own, main picks the
 * Nimbus look and feel if it is installed and then shows the window on the Swing event thread.
 */
package uz.yt.eimzo.websocket.server.gui;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class ToolFrame extends JFrame {

    /**
     * Public so other code can reach the label; it is created in initComponents and is non-null
     * once the constructor returns.
     */
    public JLabel lbIcon;

    public ToolFrame() {
        initComponents();
    }

    private void initComponents() {
        lbIcon = new JLabel();

        // Closing this window exits the whole JVM instead of only hiding the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("E-IMZO");
        setLocationByPlatform(true);
        // Equal minimum, maximum and preferred sizes plus setResizable(false) pin the frame at
        // 160x84, and pack() then keeps that preferred size.
        setMaximumSize(new java.awt.Dimension(160, 84));
        setMinimumSize(new java.awt.Dimension(160, 84));
        setPreferredSize(new java.awt.Dimension(160, 84));
        setResizable(false);
        setType(javax.swing.JFrame.Type.UTILITY);

        lbIcon.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lbIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/uz/yt/eimzo/websocket/server/gui/icon.png"))); // NOI18N
        lbIcon.setLabelFor(this);
        lbIcon.setText("Menu");
        // Cleared sizes let the label take its size from its icon and text, while
        // BorderLayout.CENTER stretches it to fill the frame.
        lbIcon.setMaximumSize(null);
        lbIcon.setMinimumSize(null);
        lbIcon.setPreferredSize(null);
        getContentPane().add(lbIcon, java.awt.BorderLayout.CENTER);

        pack();
    }

    public static void main(String args[]) {
        try {
            // Nimbus is matched by display name; if no installed look and feel has that name, the
            // default stays and no exception is raised.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each failure is only logged, and the window is still shown with the current look and
            // feel.
            java.util.logging.Logger.getLogger(ToolFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ToolFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ToolFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ToolFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // The frame is built and shown on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new ToolFrame().setVisible(true);
            }
        });
    }
}
