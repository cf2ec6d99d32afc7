/*
 * Builds collage templates from flat lists of margins, four per cell in left, top, right, bottom
 * order, and appends each one to the caller's list. Every static helper adds one template with a
 * fixed name and cell count. A cell spans 1 minus its two opposite margins, so margins 0, 0.5, 0,
 * 0 give the bottom half. Which helpers run, and in what order, sets the order of the templates in
 * the list.
 */
package com.altarel.IMP.activity.photocollageeditor;

import java.util.List;

/**
 * The collage templates PhotoCollageTemplates lists: plain square grids of 1 to 9 cells. Each cell
 * is given by its margins (left, top, right, bottom) as fractions of the collage.
 */
final class LayoutSlot
{
    /**
     * Reads cell i's margins from positions 4i to 4i+3. margins must therefore hold at least 4 *
     * cellCount values, or the loop throws ArrayIndexOutOfBoundsException; extra values are
     * ignored. Every template here passes 1.0f as the third constructor argument.
     * countOrientations runs only after all cells are set, and before the template is added to the
     * list.
     */
    private static void add(List<PhotoCollageTemplate> templates, String name, int cellCount, double... margins)
    {
        PhotoCollageTemplate template = new PhotoCollageTemplate(name, cellCount, 1.0f);

        for (int i = 0; i < cellCount; i++)
            template.setCell(i, margins[4 * i], margins[4 * i + 1], margins[4 * i + 2], margins[4 * i + 3]);

        template.countOrientations();
        templates.add(template);
    }

    /**
     * One cell with all margins 0, covering the whole collage.
     */
    static void addOnePhotoTemplate(List<PhotoCollageTemplate> templates)
    {
        add(templates, "1-1", 1,
                0, 0, 0, 0);
    }

    /**
     * Two full-width rows. The top cell stops halfway down (bottom margin 0.5), and the bottom
     * cell starts there.
     */
    static void addTwoPhotoTemplateFirst(List<PhotoCollageTemplate> templates)
    {
        add(templates, "2-1", 2,
                0, 0, 0, 0.5,
                0, 0.5, 0, 0);
    }

    /**
     * Two full-height columns split at the middle.
     */
    static void addTwoPhotoTemplateSecond(List<PhotoCollageTemplate> templates)
    {
        add(templates, "2-2", 2,
                0, 0, 0.5, 0,
                0.5, 0, 0, 0);
    }

    /**
     * Rows of unequal height: the top cell is 1 minus one third, so two thirds high, and the
     * bottom cell takes the remaining third.
     */
    static void addTwoPhotoTemplateThird(List<PhotoCollageTemplate> templates)
    {
        add(templates, "2-3", 2,
                0, 0, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0, 0);
    }

    /**
     * Mirror of 2-3: the top row is one third high and the bottom row two thirds.
     */
    static void addTwoPhotoTemplateFourth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "2-4", 2,
                0, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0, 0);
    }

    /**
     * Columns: the left one is two thirds wide, the right one a third.
     */
    static void addTwoPhotoTemplateFifth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "2-5", 2,
                0, 0, 0.3333333333333333, 0,
                0.6666666666666666, 0, 0, 0);
    }

    /**
     * Columns: the left one is a third wide, the right one two thirds.
     */
    static void addTwoPhotoTemplateSixth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "2-6", 2,
                0, 0, 0.6666666666666666, 0,
                0.3333333333333333, 0, 0, 0);
    }

    /**
     * Three equal full-height columns. The middle cell has left and right margins of one third,
     * which leaves a third.
     */
    static void addThreePhotoTemplateFirst(List<PhotoCollageTemplate> templates)
    {
        add(templates, "3-1", 3,
                0, 0, 0.6666666666666666, 0,
                0.3333333333333333, 0, 0.3333333333333333, 0,
                0.6666666666666666, 0, 0, 0);
    }

    /**
     * Three equal full-width rows, each a third high.
     */
    static void addThreePhotoTemplateSecond(List<PhotoCollageTemplate> templates)
    {
        add(templates, "3-2", 3,
                0, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0, 0);
    }

    /**
     * A full-width top half, with the bottom half split into two quarter cells side by side.
     */
    static void addThreePhotoTemplateThird(List<PhotoCollageTemplate> templates)
    {
        add(templates, "3-3", 3,
                0, 0, 0, 0.5,
                0, 0.5, 0.5, 0,
                0.5, 0.5, 0, 0);
    }

    /**
     * Two quarter cells across the top half and one full-width cell across the bottom half.
     */
    static void addThreePhotoTemplateFourth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "3-4", 3,
                0, 0, 0.5, 0.5,
                0.5, 0, 0, 0.5,
                0, 0.5, 0, 0);
    }

    /**
     * A full-height left column half wide, and the right half split into two stacked quarters.
     */
    static void addThreePhotoTemplateFifth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "3-5", 3,
                0, 0, 0.5, 0,
                0.5, 0, 0, 0.5,
                0.5, 0.5, 0, 0);
    }

    /**
     * The left half split into two stacked quarters, and the right half one full-height cell.
     */
    static void addThreePhotoTemplateSixth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "3-6", 3,
                0, 0, 0.5, 0.5,
                0, 0.5, 0.5, 0,
                0.5, 0, 0, 0);
    }

    /**
     * A two-by-two grid of quarters, listed row by row: top left, top right, bottom left, bottom
     * right.
     */
    static void addFourPhotoTemplateFirst(List<PhotoCollageTemplate> templates)
    {
        add(templates, "4-1", 4,
                0, 0, 0.5, 0.5,
                0.5, 0, 0, 0.5,
                0, 0.5, 0.5, 0,
                0.5, 0.5, 0, 0);
    }

    /**
     * Four full-height columns, each a quarter wide; cell i has a left margin of i × 0.25.
     */
    static void addFourPhotoTemplateSecond(List<PhotoCollageTemplate> templates)
    {
        add(templates, "4-2", 4,
                0, 0, 0.75, 0,
                0.25, 0, 0.5, 0,
                0.5, 0, 0.25, 0,
                0.75, 0, 0, 0);
    }

    /**
     * Four full-width rows, each a quarter high; cell i has a top margin of i × 0.25.
     */
    static void addFourPhotoTemplateThird(List<PhotoCollageTemplate> templates)
    {
        add(templates, "4-3", 4,
                0, 0, 0, 0.75,
                0, 0.25, 0, 0.5,
                0, 0.5, 0, 0.25,
                0, 0.75, 0, 0);
    }

    /**
     * A full-width top half above three equal columns, each a third wide and half high.
     */
    static void addFourPhotoTemplateFourth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "4-4", 4,
                0, 0, 0, 0.5,
                0, 0.5, 0.6666666666666666, 0,
                0.3333333333333333, 0.5, 0.3333333333333333, 0,
                0.6666666666666666, 0.5, 0, 0);
    }

    /**
     * Three third-wide cells across the top half above one full-width bottom half.
     */
    static void addFourPhotoTemplateFifth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "4-5", 4,
                0, 0, 0.6666666666666666, 0.5,
                0.3333333333333333, 0, 0.3333333333333333, 0.5,
                0.6666666666666666, 0, 0, 0.5,
                0, 0.5, 0, 0);
    }

    /**
     * A full-height left half, and the right half split into three stacked rows a third high.
     */
    static void addFourPhotoTemplateSixth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "4-6", 4,
                0, 0, 0.5, 0,
                0.5, 0, 0, 0.6666666666666666,
                0.5, 0.3333333333333333, 0, 0.3333333333333333,
                0.5, 0.6666666666666666, 0, 0);
    }

    /**
     * Two quarter cells across the top half, and three third-wide cells across the bottom half.
     */
    static void addFivePhotoTemplateFirst(List<PhotoCollageTemplate> templates)
    {
        add(templates, "5-1", 5,
                0, 0, 0.5, 0.5,
                0.5, 0, 0, 0.5,
                0, 0.5, 0.6666666666666666, 0,
                0.3333333333333333, 0.5, 0.3333333333333333, 0,
                0.6666666666666666, 0.5, 0, 0);
    }

    /**
     * Three third-wide cells across the top half, and two halves across the bottom.
     */
    static void addFivePhotoTemplateSecond(List<PhotoCollageTemplate> templates)
    {
        add(templates, "5-2", 5,
                0, 0, 0.6666666666666666, 0.5,
                0.3333333333333333, 0, 0.3333333333333333, 0.5,
                0.6666666666666666, 0, 0, 0.5,
                0, 0.5, 0.5, 0,
                0.5, 0.5, 0, 0);
    }

    /**
     * The left half holds two stacked quarters and the right half three stacked thirds; the cells
     * run down the left column first.
     */
    static void addFivePhotoTemplateThird(List<PhotoCollageTemplate> templates)
    {
        add(templates, "5-3", 5,
                0, 0, 0.5, 0.5,
                0, 0.5, 0.5, 0,
                0.5, 0, 0, 0.6666666666666666,
                0.5, 0.3333333333333333, 0, 0.3333333333333333,
                0.5, 0.6666666666666666, 0, 0);
    }

    /**
     * The left half holds three stacked thirds and the right half two stacked quarters.
     */
    static void addFivePhotoTemplateFourth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "5-4", 5,
                0, 0, 0.5, 0.6666666666666666,
                0, 0.3333333333333333, 0.5, 0.3333333333333333,
                0, 0.6666666666666666, 0.5, 0,
                0.5, 0, 0, 0.5,
                0.5, 0.5, 0, 0);
    }

    /**
     * A full-width top half above four quarter-wide columns.
     */
    static void addFivePhotoTemplateFifth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "5-5", 5,
                0, 0, 0, 0.5,
                0, 0.5, 0.75, 0,
                0.25, 0.5, 0.5, 0,
                0.5, 0.5, 0.25, 0,
                0.75, 0.5, 0, 0);
    }

    /**
     * Four quarter-wide cells across the top half above one full-width bottom half.
     */
    static void addFivePhotoTemplateSixth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "5-6", 5,
                0, 0, 0.75, 0.5,
                0.25, 0, 0.5, 0.5,
                0.5, 0, 0.25, 0.5,
                0.75, 0, 0, 0.5,
                0, 0.5, 0, 0);
    }

    /**
     * A full-height left half, and the right half split into four stacked rows a quarter high.
     */
    static void addFivePhotoTemplateSeventh(List<PhotoCollageTemplate> templates)
    {
        add(templates, "5-7", 5,
                0, 0, 0.5, 0,
                0.5, 0, 0, 0.75,
                0.5, 0.25, 0, 0.5,
                0.5, 0.5, 0, 0.25,
                0.5, 0.75, 0, 0);
    }

    /**
     * Two rows of three, each cell a third wide and half high.
     */
    static void addSixPhotoTemplateFirst(List<PhotoCollageTemplate> templates)
    {
        add(templates, "6-1", 6,
                0, 0, 0.6666666666666666, 0.5,
                0.3333333333333333, 0, 0.3333333333333333, 0.5,
                0.6666666666666666, 0, 0, 0.5,
                0, 0.5, 0.6666666666666666, 0,
                0.3333333333333333, 0.5, 0.3333333333333333, 0,
                0.6666666666666666, 0.5, 0, 0);
    }

    /**
     * Three rows of two, each cell half wide and a third high.
     */
    static void addSixPhotoTemplateSecond(List<PhotoCollageTemplate> templates)
    {
        add(templates, "6-2", 6,
                0, 0, 0.5, 0.6666666666666666,
                0.5, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0.5, 0.3333333333333333,
                0.5, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0.5, 0,
                0.5, 0.6666666666666666, 0, 0);
    }

    /**
     * Rows a third high: one full-width cell, then two halves, then three thirds.
     */
    static void addSixPhotoTemplateThird(List<PhotoCollageTemplate> templates)
    {
        add(templates, "6-3", 6,
                0, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0.5, 0.3333333333333333,
                0.5, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0.6666666666666666, 0,
                0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0,
                0.6666666666666666, 0.6666666666666666, 0, 0);
    }

    /**
     * Rows a third high: three thirds, then two halves, then one full-width cell.
     */
    static void addSixPhotoTemplateFourth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "6-4", 6,
                0, 0, 0.6666666666666666, 0.6666666666666666,
                0.3333333333333333, 0, 0.3333333333333333, 0.6666666666666666,
                0.6666666666666666, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0.5, 0.3333333333333333,
                0.5, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0, 0);
    }

    /**
     * Two quarter cells across the top half, and four quarter-wide cells below.
     */
    static void addSixPhotoTemplateFifth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "6-5", 6,
                0, 0, 0.5, 0.5,
                0.5, 0, 0, 0.5,
                0, 0.5, 0.75, 0,
                0.25, 0.5, 0.5, 0,
                0.5, 0.5, 0.25, 0,
                0.75, 0.5, 0, 0);
    }

    /**
     * The left half holds two stacked quarters; the right half holds four stacked rows a quarter
     * high.
     */
    static void addSixPhotoTemplateSixth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "6-6", 6,
                0, 0, 0.5, 0.5,
                0, 0.5, 0.5, 0,
                0.5, 0, 0, 0.75,
                0.5, 0.25, 0, 0.5,
                0.5, 0.5, 0, 0.25,
                0.5, 0.75, 0, 0);
    }

    /**
     * Four quarter-wide cells across the top half, and two halves across the bottom.
     */
    static void addSixPhotoTemplateSeventh(List<PhotoCollageTemplate> templates)
    {
        add(templates, "6-7", 6,
                0, 0, 0.75, 0.5,
                0.25, 0, 0.5, 0.5,
                0.5, 0, 0.25, 0.5,
                0.75, 0, 0, 0.5,
                0, 0.5, 0.5, 0,
                0.5, 0.5, 0, 0);
    }

    /**
     * Three third-wide cells across the top half, and four quarter-wide cells across the bottom.
     */
    static void addSevenPhotoTemplateFirst(List<PhotoCollageTemplate> templates)
    {
        add(templates, "7-1", 7,
                0, 0, 0.6666666666666666, 0.5,
                0.3333333333333333, 0, 0.3333333333333333, 0.5,
                0.6666666666666666, 0, 0, 0.5,
                0, 0.5, 0.75, 0,
                0.25, 0.5, 0.5, 0,
                0.5, 0.5, 0.25, 0,
                0.75, 0.5, 0, 0);
    }

    /**
     * Four quarter-wide cells across the top half, and three third-wide cells below.
     */
    static void addSevenPhotoTemplateSecond(List<PhotoCollageTemplate> templates)
    {
        add(templates, "7-2", 7,
                0, 0, 0.75, 0.5,
                0.25, 0, 0.5, 0.5,
                0.5, 0, 0.25, 0.5,
                0.75, 0, 0, 0.5,
                0, 0.5, 0.6666666666666666, 0,
                0.3333333333333333, 0.5, 0.3333333333333333, 0,
                0.6666666666666666, 0.5, 0, 0);
    }

    /**
     * The left half holds three stacked thirds; the right half holds four stacked rows a quarter
     * high.
     */
    static void addSevenPhotoTemplateThird(List<PhotoCollageTemplate> templates)
    {
        add(templates, "7-3", 7,
                0, 0, 0.5, 0.6666666666666666,
                0, 0.3333333333333333, 0.5, 0.3333333333333333,
                0, 0.6666666666666666, 0.5, 0,
                0.5, 0, 0, 0.75,
                0.5, 0.25, 0, 0.5,
                0.5, 0.5, 0, 0.25,
                0.5, 0.75, 0, 0);
    }

    /**
     * Rows a third high: two halves, then three thirds, then two halves. The middle cell has all
     * four margins at one third, which makes it the centre ninth.
     */
    static void addSevenPhotoTemplateFourth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "7-4", 7,
                0, 0, 0.5, 0.6666666666666666,
                0.5, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333,
                0.3333333333333333, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333,
                0.6666666666666666, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0.5, 0,
                0.5, 0.6666666666666666, 0, 0);
    }

    /**
     * A row of three thirds, then a full-width middle third, then another row of three thirds.
     */
    static void addSevenPhotoTemplateFifth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "7-5", 7,
                0, 0, 0.6666666666666666, 0.6666666666666666,
                0.3333333333333333, 0, 0.3333333333333333, 0.6666666666666666,
                0.6666666666666666, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0.6666666666666666, 0,
                0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0,
                0.6666666666666666, 0.6666666666666666, 0, 0);
    }

    /**
     * Two rows of four, each cell a quarter wide and half high.
     */
    static void addEightPhotoTemplateFirst(List<PhotoCollageTemplate> templates)
    {
        add(templates, "8-1", 8,
                0, 0, 0.75, 0.5,
                0.25, 0, 0.5, 0.5,
                0.5, 0, 0.25, 0.5,
                0.75, 0, 0, 0.5,
                0, 0.5, 0.75, 0,
                0.25, 0.5, 0.5, 0,
                0.5, 0.5, 0.25, 0,
                0.75, 0.5, 0, 0);
    }

    /**
     * Four rows of two, each cell half wide and a quarter high.
     */
    static void addEightPhotoTemplateSecond(List<PhotoCollageTemplate> templates)
    {
        add(templates, "8-2", 8,
                0, 0, 0.5, 0.75,
                0.5, 0, 0, 0.75,
                0, 0.25, 0.5, 0.5,
                0.5, 0.25, 0, 0.5,
                0, 0.5, 0.5, 0.25,
                0.5, 0.5, 0, 0.25,
                0, 0.75, 0.5, 0,
                0.5, 0.75, 0, 0);
    }

    /**
     * Rows a third high of three, two and three cells.
     */
    static void addEightPhotoTemplateThird(List<PhotoCollageTemplate> templates)
    {
        add(templates, "8-3", 8,
                0, 0, 0.6666666666666666, 0.6666666666666666,
                0.3333333333333333, 0, 0.3333333333333333, 0.6666666666666666,
                0.6666666666666666, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0.5, 0.3333333333333333,
                0.5, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0.6666666666666666, 0,
                0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0,
                0.6666666666666666, 0.6666666666666666, 0, 0);
    }

    /**
     * Rows a third high of two, three and three cells.
     */
    static void addEightPhotoTemplateFourth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "8-4", 8,
                0, 0, 0.5, 0.6666666666666666,
                0.5, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333,
                0.3333333333333333, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333,
                0.6666666666666666, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0.6666666666666666, 0,
                0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0,
                0.6666666666666666, 0.6666666666666666, 0, 0);
    }

    /**
     * A three-by-three grid of ninths, listed row by row. The cell at column c and row r has a
     * left margin of c/3 and a top margin of r/3.
     */
    static void addNinePhotoTemplateFirst(List<PhotoCollageTemplate> templates)
    {
        add(templates, "9-1", 9,
                0, 0, 0.6666666666666666, 0.6666666666666666,
                0.3333333333333333, 0, 0.3333333333333333, 0.6666666666666666,
                0.6666666666666666, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333,
                0.3333333333333333, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333,
                0.6666666666666666, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0.6666666666666666, 0,
                0.3333333333333333, 0.6666666666666666, 0.3333333333333333, 0,
                0.6666666666666666, 0.6666666666666666, 0, 0);
    }

    /**
     * Four quarter-wide cells in the top third, a full-width middle third, and four quarter-wide
     * cells in the bottom third.
     */
    static void addNinePhotoTemplateSecond(List<PhotoCollageTemplate> templates)
    {
        add(templates, "9-2", 9,
                0, 0, 0.75, 0.6666666666666666,
                0.25, 0, 0.5, 0.6666666666666666,
                0.5, 0, 0.25, 0.6666666666666666,
                0.75, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0.75, 0,
                0.25, 0.6666666666666666, 0.5, 0,
                0.5, 0.6666666666666666, 0.25, 0,
                0.75, 0.6666666666666666, 0, 0);
    }

    /**
     * Columns a third wide. The left and right columns each hold four stacked rows a quarter high,
     * with one full-height cell between them; the cells list the left column first, then the
     * middle, then the right.
     */
    static void addNinePhotoTemplateThird(List<PhotoCollageTemplate> templates)
    {
        add(templates, "9-3", 9,
                0, 0, 0.6666666666666666, 0.75,
                0, 0.25, 0.6666666666666666, 0.5,
                0, 0.5, 0.6666666666666666, 0.25,
                0, 0.75, 0.6666666666666666, 0,
                0.3333333333333333, 0, 0.3333333333333333, 0,
                0.6666666666666666, 0, 0, 0.75,
                0.6666666666666666, 0.25, 0, 0.5,
                0.6666666666666666, 0.5, 0, 0.25,
                0.6666666666666666, 0.75, 0, 0);
    }

    /**
     * Rows a third high of two, three and four cells.
     */
    static void addNinePhotoTemplateFourth(List<PhotoCollageTemplate> templates)
    {
        add(templates, "9-4", 9,
                0, 0, 0.5, 0.6666666666666666,
                0.5, 0, 0, 0.6666666666666666,
                0, 0.3333333333333333, 0.6666666666666666, 0.3333333333333333,
                0.3333333333333333, 0.3333333333333333, 0.3333333333333333, 0.3333333333333333,
                0.6666666666666666, 0.3333333333333333, 0, 0.3333333333333333,
                0, 0.6666666666666666, 0.75, 0,
                0.25, 0.6666666666666666, 0.5, 0,
                0.5, 0.6666666666666666, 0.25, 0,
                0.75, 0.6666666666666666, 0, 0);
    }
}
