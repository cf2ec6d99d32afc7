/*
 * Keeps one shared set of collage templates, grouped by how many photos they hold from one to
 * nine, and builds layouts from them. chooseTemplate sorts the images into portrait, landscape and
 * square and scores every template for that count by how well its cell orientations fit.
 * fillTemplate then puts images into cells of matching orientation first and fills what is left in
 * order. getAlternativeLayouts offers the same cells under each other template of that count.
 * Every lookup indexes the groups by count minus one, so counts outside one to nine fail.
 */
package com.altarel.IMP.activity.photocollageeditor;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

public final class PhotoCollageTemplates
{
    /**
     * Built on first use inside getInstance, which is synchronized so two threads cannot each
     * build one.
     */
    private static PhotoCollageTemplates instance;

    public static synchronized PhotoCollageTemplates getInstance()
    {
        if (instance == null)
            instance = new PhotoCollageTemplates();

        return instance;
    }

    /**
     * Index i holds the templates with i + 1 cells, in the order they were added.
     */
    private List<PhotoCollageTemplate>[] templatesByCount;

    private PhotoCollageTemplates()
    {
        initTemplates();
    }

    private void initTemplates()
    {
        // Nine groups, one per photo count; Java cannot create an array of a generic type, so the
        // array is made raw.
        templatesByCount = new List[9];

        for (int i = 0; i < templatesByCount.length; i++)
            templatesByCount[i] = new ArrayList<PhotoCollageTemplate>();

        // The order of calls within a group matters: chooseTemplate keeps the earliest template on
        // a score tie and falls back to the first.
        LayoutSlot.addOnePhotoTemplate(templatesByCount[0]);

        LayoutSlot.addTwoPhotoTemplateFirst(templatesByCount[1]);
        LayoutSlot.addTwoPhotoTemplateSecond(templatesByCount[1]);
        LayoutSlot.addTwoPhotoTemplateThird(templatesByCount[1]);
        LayoutSlot.addTwoPhotoTemplateFourth(templatesByCount[1]);
        LayoutSlot.addTwoPhotoTemplateFifth(templatesByCount[1]);
        LayoutSlot.addTwoPhotoTemplateSixth(templatesByCount[1]);

        LayoutSlot.addThreePhotoTemplateFirst(templatesByCount[2]);
        LayoutSlot.addThreePhotoTemplateSecond(templatesByCount[2]);
        LayoutSlot.addThreePhotoTemplateThird(templatesByCount[2]);
        LayoutSlot.addThreePhotoTemplateFourth(templatesByCount[2]);
        LayoutSlot.addThreePhotoTemplateFifth(templatesByCount[2]);
        LayoutSlot.addThreePhotoTemplateSixth(templatesByCount[2]);

        LayoutSlot.addFourPhotoTemplateFirst(templatesByCount[3]);
        LayoutSlot.addFourPhotoTemplateSecond(templatesByCount[3]);
        LayoutSlot.addFourPhotoTemplateThird(templatesByCount[3]);
        LayoutSlot.addFourPhotoTemplateFourth(templatesByCount[3]);
        LayoutSlot.addFourPhotoTemplateFifth(templatesByCount[3]);
        LayoutSlot.addFourPhotoTemplateSixth(templatesByCount[3]);

        LayoutSlot.addFivePhotoTemplateFirst(templatesByCount[4]);
        LayoutSlot.addFivePhotoTemplateSecond(templatesByCount[4]);
        LayoutSlot.addFivePhotoTemplateThird(templatesByCount[4]);
        LayoutSlot.addFivePhotoTemplateFourth(templatesByCount[4]);
        LayoutSlot.addFivePhotoTemplateFifth(templatesByCount[4]);
        LayoutSlot.addFivePhotoTemplateSixth(templatesByCount[4]);
        LayoutSlot.addFivePhotoTemplateSeventh(templatesByCount[4]);

        LayoutSlot.addSixPhotoTemplateFirst(templatesByCount[5]);
        LayoutSlot.addSixPhotoTemplateSecond(templatesByCount[5]);
        LayoutSlot.addSixPhotoTemplateThird(templatesByCount[5]);
        LayoutSlot.addSixPhotoTemplateFourth(templatesByCount[5]);
        LayoutSlot.addSixPhotoTemplateFifth(templatesByCount[5]);
        LayoutSlot.addSixPhotoTemplateSixth(templatesByCount[5]);
        LayoutSlot.addSixPhotoTemplateSeventh(templatesByCount[5]);

        LayoutSlot.addSevenPhotoTemplateFirst(templatesByCount[6]);
        LayoutSlot.addSevenPhotoTemplateSecond(templatesByCount[6]);
        LayoutSlot.addSevenPhotoTemplateThird(templatesByCount[6]);
        LayoutSlot.addSevenPhotoTemplateFourth(templatesByCount[6]);
        LayoutSlot.addSevenPhotoTemplateFifth(templatesByCount[6]);

        LayoutSlot.addEightPhotoTemplateFirst(templatesByCount[7]);
        LayoutSlot.addEightPhotoTemplateSecond(templatesByCount[7]);
        LayoutSlot.addEightPhotoTemplateThird(templatesByCount[7]);
        LayoutSlot.addEightPhotoTemplateFourth(templatesByCount[7]);

        LayoutSlot.addNinePhotoTemplateFirst(templatesByCount[8]);
        LayoutSlot.addNinePhotoTemplateSecond(templatesByCount[8]);
        LayoutSlot.addNinePhotoTemplateThird(templatesByCount[8]);
        LayoutSlot.addNinePhotoTemplateFourth(templatesByCount[8]);
    }

    /**
     * Returns the stored list itself, so changing it changes the shared templates.
     */
    public List<PhotoCollageTemplate> getTemplates(int cellCount)
    {
        return getTemplates(cellCount, false);
    }

    public List<PhotoCollageTemplate> getTemplates(int cellCount, boolean enabledOnly)
    {
        // cellCount must be 1 to 9; anything else throws ArrayIndexOutOfBoundsException.
        List<PhotoCollageTemplate> templates = templatesByCount[cellCount - 1];

        if (enabledOnly)
        {
            // A new list holding just the enabled templates, possibly empty.
            ArrayList<PhotoCollageTemplate> filteredList = new ArrayList<>(templates.size());

            for (PhotoCollageTemplate template : templates)
            {
                if (template.isEnabled())
                    filteredList.add(template);
            }

            return filteredList;
        }
        else
        {
            return templates;
        }
    }

    /**
     * The first entry is a copy of the given layout. Each other template with the same cell count
     * then adds a copy renamed to that template and given its cell insets. Templates are matched
     * to the current layout by name, so the one it came from is not repeated.
     */
    @NonNull
    public List<PhotoCollageLayout> getAlternativeLayouts(@NonNull PhotoCollageLayout layout)
    {
        int cellCount = layout.getCellCount();
        List<PhotoCollageTemplate> templates = getTemplates(cellCount);
        int templateCount = templates.size();
        ArrayList<PhotoCollageLayout> layouts = new ArrayList<>(templateCount);
        String layoutName = layout.getName();

        layouts.add(new PhotoCollageLayout(layout));

        for (int i = 0; i < templateCount; i++)
        {
            PhotoCollageTemplate template = templates.get(i);

            if (!layoutName.equals(template.getName()))
            {
                PhotoCollageLayout templateLayout = new PhotoCollageLayout(layout);

                templateLayout.setName(template.getName());

                for (int j = 0; j < cellCount; j++)
                {
                    // Each template in the group has to have at least cellCount cells.
                    PhotoCollageTemplate.TemplateCell templateCell = template.getCell(j);

                    templateLayout.getCell(j).setInsets(templateCell.marginLeft, templateCell.marginTop, templateCell.marginRight, templateCell.marginBottom);
                }

                layouts.add(templateLayout);
            }
        }

        return layouts;
    }

    @NonNull
    public PhotoCollageLayout createLayout(@NonNull List<MediaItem> mediaItems)
    {
        // Disabled templates are also considered here.
        PhotoCollageTemplate template = chooseTemplate(mediaItems, false);
        return fillTemplate(template, mediaItems);
    }

    @NonNull
    public PhotoCollageTemplate chooseTemplate(@NonNull List<MediaItem> mediaItems, boolean enabledOnly)
    {
        int itemCount = mediaItems.size();

        // An empty list throws here; more than nine items fail in getTemplates.
        if (itemCount == 0)
            throw new IllegalArgumentException();

        // The capacity of 9 only sizes the lists; more items still fit.
        ArrayList<MediaItem> portraitImages = new ArrayList<MediaItem>(9);
        ArrayList<MediaItem> landscapeImages = new ArrayList<MediaItem>(9);
        ArrayList<MediaItem> squareImages = new ArrayList<MediaItem>(9);

        for (MediaItem item : mediaItems)
        {
            Orientation orientation = getOrientation(item);

            if (orientation == Orientation.PORTRAIT)
                portraitImages.add(item);
            else if (orientation == Orientation.LANDSCAPE)
                landscapeImages.add(item);
            else
                squareImages.add(item);
        }

        int portraitImageCount = portraitImages.size();
        int landscapeImageCount = landscapeImages.size();
        int squareImageCount = squareImages.size();
        List<PhotoCollageTemplate> templates = getTemplates(itemCount, enabledOnly);
        // The first template is the fallback if no score beats zero; with enabledOnly and no
        // enabled template, get(0) throws.
        PhotoCollageTemplate bestTemplate = templates.get(0);
        int bestScore = 0;

        for (PhotoCollageTemplate template : templates)
        {
            int portraitSlotCount = template.getPortraitCount();
            int landscapeSlotCount = template.getLandscapeCount();
            int squareSlotCount = template.getSquareCount();
            int matchingPortraitSlotCount = Math.min(portraitSlotCount, portraitImageCount);
            int matchingLandscapeSlotCount = Math.min(landscapeSlotCount, landscapeImageCount);
            int matchingSquareSlotCount = Math.min(squareSlotCount, squareImageCount);
            int score = 0;

            // A matched slot earns 15 when every image of that orientation fits, else 10. E.g.
            // with 2 portrait and 1 landscape images and a template of 1 portrait and 2 landscape
            // cells, the score is portrait 1 x 10 plus landscape 1 x 15, which is 25.
            int portraitMultiplier = portraitImageCount > 0 && matchingPortraitSlotCount == portraitImageCount ? 15 : 10;
            int landscapeMultiplier = landscapeImageCount > 0 && matchingLandscapeSlotCount == landscapeImageCount ? 15 : 10;
            int squareMultiplier = squareImageCount > 0 && matchingSquareSlotCount == squareImageCount ? 15 : 10;

            score += matchingPortraitSlotCount * portraitMultiplier;
            score += matchingLandscapeSlotCount * landscapeMultiplier;
            score += matchingSquareSlotCount * squareMultiplier;

            int unmatchedPortraitImageCount = Math.max(portraitImageCount - matchingPortraitSlotCount, 0);
            int unmatchedLandscapeImageCount = Math.max(landscapeImageCount - matchingLandscapeSlotCount, 0);
            int unmatchedSquareImageCount = Math.max(squareImageCount - matchingSquareSlotCount, 0);

            int unmatchedPortraitSlotCount = portraitSlotCount - matchingPortraitSlotCount;
            int unmatchedLandscapeSlotCount = landscapeSlotCount - matchingLandscapeSlotCount;
            int unmatchedSquareSlotCount = squareSlotCount - matchingSquareSlotCount;

            // Leftover square cells take leftover portrait images, then landscape ones, at 5
            // points each, so a square cell scores above a cell of the other orientation. In the
            // example above there are no square cells, so nothing is added.
            if (unmatchedSquareSlotCount > 0 && unmatchedPortraitImageCount > 0)
            {
                int matchingImageCount = Math.min(unmatchedSquareSlotCount, unmatchedPortraitImageCount);

                score += 5 * matchingImageCount;

                unmatchedPortraitImageCount = Math.max(unmatchedPortraitImageCount - matchingImageCount, 0);
                unmatchedSquareSlotCount -= matchingImageCount;
            }

            if (unmatchedSquareSlotCount > 0 && unmatchedLandscapeImageCount > 0)
            {
                int matchingImageCount = Math.min(unmatchedSquareSlotCount, unmatchedLandscapeImageCount);

                score += 5 * matchingImageCount;

                unmatchedLandscapeImageCount = Math.max(unmatchedLandscapeImageCount - matchingImageCount, 0);
                unmatchedSquareSlotCount -= matchingImageCount;
            }

            int unmatchedImageCount = unmatchedPortraitImageCount + unmatchedLandscapeImageCount + squareImageCount;
            int unmatchedSlotCount = unmatchedPortraitSlotCount + unmatchedLandscapeSlotCount + unmatchedSquareSlotCount;
            // Adds the smaller of the two leftover totals; in the example one portrait image and
            // one landscape cell remain, so 1 is added, giving 26.
            int unmatchedCount = Math.min(unmatchedImageCount, unmatchedSlotCount);

            score += unmatchedCount;

            // Strictly greater, so ties keep the earlier template.
            if (score > bestScore)
            {
                bestScore = score;
                bestTemplate = template;
            }
        }

        return bestTemplate;
    }

    /**
     * Relies on the template's orientation counts, so countOrientations must have run on it.
     * Images and cells are bucketed by orientation in list order and paired within each
     * orientation. What is left is then paired across orientations.
     */
    public PhotoCollageLayout fillTemplate(@NonNull PhotoCollageTemplate template, @NonNull List<MediaItem> mediaItems)
    {
        ArrayList<MediaItem> portraitImages = new ArrayList<>(9);
        ArrayList<MediaItem> landscapeImages = new ArrayList<>(9);
        ArrayList<MediaItem> squareImages = new ArrayList<>(9);

        for (MediaItem item : mediaItems)
        {
            Orientation orientation = getOrientation(item);

            if (orientation == Orientation.PORTRAIT)
                portraitImages.add(item);
            else if (orientation == Orientation.LANDSCAPE)
                landscapeImages.add(item);
            else
                squareImages.add(item);
        }

        int portraitImageCount = portraitImages.size();
        int landscapeImageCount = landscapeImages.size();
        int squareImageCount = squareImages.size();
        int cellCount = template.getCellCount();
        int portraitCellCount = template.getPortraitCount();
        int landscapeCellCount = template.getLandscapeCount();
        int squareCellCount = template.getSquareCount();
        ArrayList<Integer> portraitCellOrdinals = new ArrayList<>(portraitCellCount);
        ArrayList<Integer> landscapeCellOrdinals = new ArrayList<>(landscapeCellCount);
        ArrayList<Integer> squareCellOrdinals = new ArrayList<>(squareCellCount);

        for (int i = 0; i < cellCount; i++)
        {
            PhotoCollageTemplate.TemplateCell templateCell = template.getCell(i);
            Orientation orientation = templateCell.orientation;

            if (orientation == Orientation.PORTRAIT)
                portraitCellOrdinals.add(i);
            else if (orientation == Orientation.LANDSCAPE)
                landscapeCellOrdinals.add(i);
            else
                squareCellOrdinals.add(i);
        }

        // Cells that receive no image get neither a media item nor insets from this method.
        PhotoCollageLayout layout = new PhotoCollageLayout(template.getCellCount(), template.getAspectRatio());

        layout.setName(template.getName());
        layout.setBorder(new PhotoCollageBorder(template.getBorder()));
        layout.setSpacing(template.getSpacing());

        int count = Math.min(portraitImageCount, portraitCellCount);

        // Walking backwards lets each pair be removed by index without shifting the ones still to
        // come, so image i goes to the i-th cell of that orientation. E.g. with 3 portrait images
        // and 2 portrait cells, i = 1 then 0 fill both cells, and only the third image is kept for
        // the leftover pass.
        for (int i = count - 1; i >= 0; i--)
        {
            int templateCellOrdinal = portraitCellOrdinals.get(i);
            PhotoCollageCell cell = layout.getCell(templateCellOrdinal);
            PhotoCollageTemplate.TemplateCell templateCell = template.getCell(templateCellOrdinal);

            cell.mediaItem = portraitImages.get(i);
            cell.setInsets(templateCell.marginLeft, templateCell.marginTop, templateCell.marginRight, templateCell.marginBottom);

            portraitCellOrdinals.remove(i);
            portraitImages.remove(i);
        }

        count = Math.min(landscapeImageCount, landscapeCellCount);

        for (int i = count - 1; i >= 0; i--)
        {
            int templateCellOrdinal = landscapeCellOrdinals.get(i);
            PhotoCollageCell cell = layout.getCell(templateCellOrdinal);
            PhotoCollageTemplate.TemplateCell templateCell = template.getCell(templateCellOrdinal);

            cell.mediaItem = landscapeImages.get(i);
            cell.setInsets(templateCell.marginLeft, templateCell.marginTop, templateCell.marginRight, templateCell.marginBottom);

            landscapeCellOrdinals.remove(i);
            landscapeImages.remove(i);
        }

        count = Math.min(squareImageCount, squareCellCount);

        for (int i = count - 1; i >= 0; i--)
        {
            int templateCellOrdinal = squareCellOrdinals.get(i);
            PhotoCollageCell cell = layout.getCell(templateCellOrdinal);
            PhotoCollageTemplate.TemplateCell templateCell = template.getCell(templateCellOrdinal);

            cell.mediaItem = squareImages.get(i);
            cell.setInsets(templateCell.marginLeft, templateCell.marginTop, templateCell.marginRight, templateCell.marginBottom);

            squareCellOrdinals.remove(i);
            squareImages.remove(i);
        }

        // Images without a cell of matching orientation go into the remaining cells
        ArrayList<MediaItem> remainingImages = new ArrayList<>(9);

        // Leftover images follow the order portrait, landscape, square, the free cells follow the
        // same order, and the two are paired by position.
        remainingImages.addAll(portraitImages);
        remainingImages.addAll(landscapeImages);
        remainingImages.addAll(squareImages);

        ArrayList<Integer> cellOrdinals = new ArrayList<>(cellCount);

        cellOrdinals.addAll(portraitCellOrdinals);
        cellOrdinals.addAll(landscapeCellOrdinals);
        cellOrdinals.addAll(squareCellOrdinals);

        // Images beyond the free cells are left out; cells beyond the images stay empty.
        count = Math.min(remainingImages.size(), cellOrdinals.size());

        for (int i = 0; i < count; i++)
        {
            int templateCellOrdinal = cellOrdinals.get(i);
            PhotoCollageCell cell = layout.getCell(templateCellOrdinal);
            PhotoCollageTemplate.TemplateCell templateCell = template.getCell(templateCellOrdinal);

            cell.mediaItem = remainingImages.get(i);
            cell.setInsets(templateCell.marginLeft, templateCell.marginTop, templateCell.marginRight, templateCell.marginBottom);
        }

        return layout;
    }

    private Orientation getOrientation(MediaItem item)
    {
        return Orientation.fromSize(item.getVideoWidth(), item.getVideoHeight());
    }
}
