/*
 * Swing calculator that picks a resistor pair for the feedback divider of a DC/DC converter from a
 * 23-value standard series. The constructor builds the form, attaches a sorter to the result table
 * and restores the last two voltages from last.dat, and closing the window writes them back. The
 * button, or Enter in the output-voltage field, runs Calc. Calc clears the table and checks the
 * inputs. Then, for every series value used as R2, it finds the closest series value for R1 across
 * four decades and lists each pair with the output voltage it gives and its relative error.
 */
package info.evrotro;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class Main extends javax.swing.JFrame {
    private static final String APP_VER = "1.0";
    /**
     * Model of jTable1, emptied and refilled on every Calc run.
     */
    DefaultTableModel model;
    /**
     * Sorter over the same model, so displayed rows follow its sort keys while Calc adds rows in
     * series order.
     */
    javax.swing.table.TableRowSorter<TableModel> sorter;
    /**
     * Must equal the length of GRAD: every loop indexes GRAD up to it, and Calc decodes a
     * candidate's decade and series position by dividing by it.
     */
    private static final int NOMINALS = 23;

    //Номиналы стандартного ряда резисторов
    private static final float[] GRAD = new float[]{1, 1.1f, 1.2f, 1.3f, 1.5f,
        1.6f, 1.8f, 2, 2.2f, 2.4f, 2.7f, 3.3f, 3.6f, 3.9f, 4.3f, 4.7f, 5.1f,
        5.6f, 6.2f, 6.8f, 7.5f, 8.2f, 9.1f};

    public Main() {
        initComponents();
        model = (DefaultTableModel) jTable1.getModel();
        // Sort on column 3, the difference column, ascending; the model declares every column as
        // String, so that column gets its own comparator: every difference has two decimals, so a
        // shorter text is a smaller number and texts of one length compare digit by digit.
        sorter = new javax.swing.table.TableRowSorter<>(jTable1.getModel());
        jTable1.setRowSorter(sorter);
        sorter.setComparator(3, Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        List<RowSorter.SortKey> sortKeys = new ArrayList<>();
        sortKeys.add(new RowSorter.SortKey(3, SortOrder.ASCENDING));
        sorter.setSortKeys(sortKeys);
        // Relative path, so the file is looked up in the process's working directory.
        File lastSetsFile = new File("last.dat");
        try {
            // With no saved file the fields keep the defaults 0.8 and 3.3 set in initComponents.
            if (lastSetsFile.exists()) {
                try (RandomAccessFile raFile = new RandomAccessFile(lastSetsFile, "r")) {
                    // Reads FB first and then Out, the order formWindowClosing writes them in;
                    // Locale.ROOT keeps a dot as decimal separator so Float.parseFloat in Calc accepts
                    // the text, e.g. a stored 0.8 shows as "0.80".
                    edtFB.setText(String.format(Locale.ROOT, "%.2f", raFile.readFloat()));
                    edtOut.setText(String.format(Locale.ROOT, "%.2f", raFile.readFloat()));
                    // A file shorter than eight bytes makes readFloat throw EOFException, which the
                    // empty catch swallows, leaving FB possibly restored while Out keeps its default.
                    // The file is closed all the same.
                }
            }
        } catch (IOException ioe) {
        }
        // Replaces the title set in initComponents with one that adds the version.
        setTitle("Расчет делителя для DC/DC v." + APP_VER);
    }

    private void initComponents() {

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        edtFB = new JTextField();
        jLabel3 = new JLabel();
        edtOut = new JTextField();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        jLabel6 = new JLabel();
        btnCalc = new JButton();
        jLabel7 = new JLabel();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Расчет делителя для DC/DC");
        setResizable(false);
        // Window listeners run before the frame's exit-on-close action, so the voltages are saved
        // before the JVM exits.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jLabel1.setIcon(new ImageIcon(getClass().getResource("/info/evrotro/pics/rd2.png"))); // NOI18N

        jLabel2.setText("Напряжение FB:");

        edtFB.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        edtFB.setText("0.8");

        jLabel3.setText("Выходное напряжение:");

        edtOut.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        edtOut.setText("3.3");
        // Only the output field reacts to Enter; the FB field needs the button.
        edtOut.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent evt) {
                edtOutKeyTyped(evt);
            }
        });

        jLabel4.setText("V");

        jLabel5.setText("V");

        // Starts with one empty placeholder row; all four columns are String and read-only, and
        // Calc writes formatted text into them.
        jTable1.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null}
            },
            new String [] {
                "R1", "R2", "U вых", "Разница"
            }
        ) {
            Class[] types = new Class [] {
                String.class, String.class, String.class, String.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTable1.setColumnSelectionAllowed(true);
        jTable1.getTableHeader().setReorderingAllowed(false);
        jScrollPane1.setViewportView(jTable1);
        jTable1.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Widths are set only when the columns exist; indices 0 to 3 match the four headers above.
        if (jTable1.getColumnModel().getColumnCount() > 0) {
            jTable1.getColumnModel().getColumn(0).setResizable(false);
            jTable1.getColumnModel().getColumn(0).setPreferredWidth(40);
            jTable1.getColumnModel().getColumn(1).setResizable(false);
            jTable1.getColumnModel().getColumn(1).setPreferredWidth(40);
            jTable1.getColumnModel().getColumn(2).setResizable(false);
            jTable1.getColumnModel().getColumn(2).setPreferredWidth(100);
            jTable1.getColumnModel().getColumn(3).setResizable(false);
            jTable1.getColumnModel().getColumn(3).setPreferredWidth(100);
        }

        jLabel6.setText("Номиналы стандартного ряда:");

        btnCalc.setText("Считать");
        btnCalc.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnCalcActionPerformed(evt);
            }
        });

        jLabel7.setFont(new Font("Tahoma", Font.BOLD, 11)); // NOI18N
        jLabel7.setForeground(new Color(0, 51, 153));
        jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel7.setText("devsite.example © 2024");
        jLabel7.setCursor(new Cursor(Cursor.HAND_CURSOR));
        jLabel7.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jLabel7MouseClicked(evt);
            }
        });

        // Fixed sizes and gaps; with resizing disabled, pack sizes the window once from these
        // preferred sizes.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addComponent(jLabel2)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(edtFB, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                        .addGap(10, 10, 10)))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                .addGap(7, 7, 7)
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addGap(18, 18, 18)
                        .addComponent(btnCalc, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(edtOut, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(jLabel5, GroupLayout.PREFERRED_SIZE, 16, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jLabel6, GroupLayout.PREFERRED_SIZE, 229, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE))
                .addContainerGap())
            .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel7, GroupLayout.PREFERRED_SIZE, 169, GroupLayout.PREFERRED_SIZE)
                .addGap(345, 345, 345))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel3)
                            .addComponent(btnCalc))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(edtOut, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel5))
                        .addGap(33, 33, 33)
                        .addComponent(jLabel6)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 259, GroupLayout.PREFERRED_SIZE)
                        .addGap(6, 6, 6))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                            .addGroup(Alignment.LEADING, layout.createSequentialGroup()
                                .addGap(131, 131, 131)
                                .addComponent(jLabel2)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(edtFB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addComponent(jLabel4))).addComponent(jLabel1))
                        .addGap(11, 11, 11)))
                .addPreferredGap(ComponentPlacement.RELATED, 18, Short.MAX_VALUE)
                .addComponent(jLabel7)
                .addContainerGap())
        );

        pack();
    }

    private void btnCalcActionPerformed(ActionEvent evt) {
        Calc();
    }

    private void edtOutKeyTyped(KeyEvent evt) {
        // VK_ENTER has the same value as the '\n' character, so comparing the typed char catches
        // Enter.
        if (evt.getKeyChar() == KeyEvent.VK_ENTER) {
            Calc();
        }
    }

    /**
     * Persists both voltages as two floats so the constructor can restore them on the next start.
     */
    private void formWindowClosing(WindowEvent evt) {
        try {
            float fb, out;
            try {
                fb = Float.parseFloat(edtFB.getText());
                out = Float.parseFloat(edtOut.getText());
            } catch (NumberFormatException ex) {
                // If either field does not parse, nothing is written and the previous last.dat
                // stays as it was.
                return;
            }
            // "rw" creates the file if missing and does not truncate it, but the record is always
            // exactly eight bytes written from offset 0, so the old values are fully overwritten.
            RandomAccessFile raFile = new RandomAccessFile("last.dat", "rw");
            // writeFloat stores four bytes, high byte first, matching readFloat in the
            // constructor.
            raFile.writeFloat(fb);
            raFile.writeFloat(out);
            raFile.close();
        } catch (IOException ioe) {
        }
    }

    private void jLabel7MouseClicked(MouseEvent evt) {
        // Only a left click opens the site in the default browser; URI and browse failures are
        // ignored.
        if (evt.getButton() == MouseEvent.BUTTON1) {
            java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
            try {
                java.net.URI oURL = new java.net.URI("https://devsite.example/");
                desktop.browse(oURL);
            } catch (java.net.URISyntaxException | java.io.IOException ignored) {
            }
        }
    }

    /**
     * Divider math: Uout = Ufb * (1 + R1 / R2), so each R2 needs R1 = R2 * (Uout - Ufb) / Ufb,
     * which the code rounds to the nearest series value.
     */
    void Calc() {
        // Removes every row, including the initial placeholder, before validation, so invalid
        // input leaves an empty table.
        while (model.getRowCount() > 0) {
            model.removeRow(0);
        }
        float Ufb, Uout;
        try {
            Ufb = Float.parseFloat(edtFB.getText());
            Uout = Float.parseFloat(edtOut.getText());
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Неверно введено вещественное значение в поле напряжения");
            return;
        }
        // A divider can only scale down, so an output below FB has no solution; Uout equal to Ufb
        // passes and gives ratio 0.
        if (Uout < Ufb) {
            JOptionPane.showMessageDialog(this, "Ничего не получится");
            return;
        }
        // A zero FB would divide by zero in mul.
        if (Ufb == 0) {
            JOptionPane.showMessageDialog(this, "Хорошая попытка, но нет");
            return;
        }
        //Коэффициент, на который нужно умножить R2, чтобы получить R1
        float mul = (Uout - Ufb) / Ufb;
        // Parallel lists: position i holds the chosen R1 and the output ratio for R2 = GRAD[i].
        ArrayList<Float> R1s = new ArrayList<>();
        ArrayList<Float> preMatchs = new ArrayList<>();
        ArrayList<Float> Percents = new ArrayList<>();

        float tempR1_2 = 0;
        //Цикл по всем номиналам стандартного ряда
        for (int i = 0; i < NOMINALS; i++) {
            //Высчитываем идеальный R1 для R2 из стандартного ряда
            float tempR1 = GRAD[i] * mul;
            //Начальный дополнительный множитель
            float mul2 = 0.1f;
            // Candidate ratios are rebuilt from scratch for each R2.
            preMatchs.clear();
            //Массив значений для проверки близости
            //(принимает значения 1-10, 10-100, 100-1000 и т.д. 4 раза)
            for (int j = 0; j < 4; j++) {
                //увеличиваем множитель в 10 раз на каждой итерации
                mul2 *= 10;
                //проверяем близость для всех номиналов стандартного ряда
                for (int k = 0; k < NOMINALS; k++) {
                    // Candidates rise monotonically through 1..9.1, 10..91, 100..910, 1000..9100,
                    // each stored as candidate divided by the ideal R1.
                    tempR1_2 = GRAD[k] * mul2;
                    preMatchs.add(tempR1_2 / tempR1);
                    // Once a candidate reaches twice the ideal, every later one is farther away,
                    // so the scan stops.
                    if (tempR1_2 / tempR1 >= 2) {
                        break;
                    }
                }
                // The inner loop only breaks right before this exits the outer one, so all earlier
                // decades are complete and a stored index equals decade * 23 + series position.
                if (tempR1_2 / tempR1 >= 2) {
                    break;
                }
            }
            //Цикл поиска ближайшего значения
            int nearest = 0;
            // With Uout equal to Ufb the ideal R1 is 0, the first ratio is Infinity and stops the
            // scan, Infinity is not below 1e9, and nearest stays 0, giving R1 = 1k.
            float prevDifference = 1e9f;
            for (int j = 0; j < preMatchs.size(); j++) {
                // Turns each ratio into its relative distance from the ideal, |ratio - 1|; strict
                // < keeps the earlier, smaller candidate on ties.
                if (preMatchs.get(j) >= 1) {
                    preMatchs.set(j, preMatchs.get(j) - 1f);
                } else {
                    preMatchs.set(j, 1f - preMatchs.get(j));
                }
                if (preMatchs.get(j) < prevDifference) {
                    nearest = j;
                    prevDifference = preMatchs.get(j);
                }
            }
            //Высчитываем ближайший номинал R1, с поправкой на десятичную
            //степень множителя mul2
            int j = nearest % NOMINALS;
            // Example with Ufb 0.8 and Uout 3.3: mul = 3.125, and for R2 = 1 the ideal R1 is
            // 3.125. The scan stops at 6.8 (ratio 2.176), and 3.3 (distance about 0.056) beats 2.7
            // (0.136). nearest = 11 gives GRAD[11] = 3.3 in decade 0.
            tempR1 = GRAD[j];
            // The decade count selects how many times the series value is multiplied by 10.
            j = nearest / NOMINALS;
            for (int k = 0; k < j; k++) {
                tempR1 *= 10;
            }
            // The chosen R1 is in the same units as the series values, which the table labels as
            // kilo-ohms.
            R1s.add(tempR1);

            //Высчитываем получившиеся выходные напряжения
            tempR1 = (Ufb / GRAD[i] * (GRAD[i] + tempR1));

            //Меняем выходные напряжения на их отношение к Uout
            tempR1 /= Uout;
            // Stores output divided by the requested voltage; in the example 0.8 * (1 + 3.3) =
            // 3.44 V, ratio about 1.042.
            Percents.add(tempR1);
        }
        //Цикл заполнения результата
        for (int i = 0; i < NOMINALS; i++) {
            // Relative error as |ratio - 1|, shown as a percentage, e.g. about 4.24% for the
            // example pair.
            float tempDiff = 0;
            if (Percents.get(i) > 1) {
                tempDiff = Percents.get(i) - 1;
            } else {
                tempDiff = 1 - Percents.get(i);
            }
            // The voltage is recomputed with the same formula; String.format here uses the default
            // locale, so unlike last.dat its decimal separator can be a comma.
            model.addRow(new Object[]{
                    R1s.get(i) + "k",
                    GRAD[i] + "k",
                    String.format("%.4fV ", (Ufb / GRAD[i] * (GRAD[i] + R1s.get(i)))),
                    String.format("%.2f", (tempDiff) * 100f) + "%"});
        }
    }

    /**
     * Switches to the Nimbus look and feel when it is installed, otherwise the default stays.
     */
    public static void main(String[] args) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Look-and-feel failures are only logged; the window still opens with the default
            // look.
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The frame is built and shown on the event dispatch thread, as Swing requires.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new Main().setVisible(true);
            }
        });
    }

    /**
     * Widgets created in initComponents; the constructor and Calc read the two text fields and the
     * table through these.
     */
    private JButton btnCalc;
    private JTextField edtFB;
    private JTextField edtOut;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JScrollPane jScrollPane1;
    private JTable jTable1;
}
